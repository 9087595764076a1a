/*
 * Keeps a persisted SDK id in the "io.repro.persistent_data" shared preferences under the "uuid"
 * key. The static initializer runs on first use of the class: it loads a stored id and, if none is
 * found, creates "sdk-" plus a random UUID and saves it. getSdkId only returns the cached value.
 */
package io.repro.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.UUID;

// Persistent SDK id kept in shared preferences.
final class SdkIdStore {
    /**
     * Declared above the static block, so it already holds "" when the block runs, and the isEmpty
     * check sees either that or the loaded value.
     */
    private static String sdkId = "";

    private static void generateSdkId() {
        sdkId = "sdk-" + UUID.randomUUID().toString();

        final Context context = ReproUtils.getApplication();
        SharedPreferences pref = context.getSharedPreferences("io.repro.persistent_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("uuid", sdkId);
        // apply writes to disk asynchronously, but sdkId is already set in memory, so getSdkId
        // returns the new id at once.
        editor.apply();
    }

    static String getSdkId() {
        return sdkId;
    }

    static {
        // ReproUtils.getApplication() must return a Context when this class is first used, since
        // both helpers call getSharedPreferences on it.
        loadPersistedSdkId();
        // A stored empty string also counts as missing and is replaced with a new id.
        if (sdkId.isEmpty()) {
            generateSdkId();
        }
    }

    private static void loadPersistedSdkId() {
        final Context context = ReproUtils.getApplication();
        SharedPreferences pref = context.getSharedPreferences("io.repro.persistent_data", Context.MODE_PRIVATE);
        Map<String, ?> dataMap = pref.getAll();
        // Scans all entries for the "uuid" key; a non-string value is taken through toString.
        for (Map.Entry<String, ?> entry : dataMap.entrySet()) {
            if ("uuid".equals(entry.getKey())) {
                sdkId = entry.getValue().toString();
                break;
            }
        }
    }
}
