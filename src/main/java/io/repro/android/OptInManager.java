/*
 * Decides whether the end user is opted in. A value stored in shared preferences wins; when none
 * is stored, the boolean in the metadata Bundle applies, and that in turn defaults to opted in.
 * Both sources are loaded lazily once and then cached. setOptedIn saves the new value and runs
 * side effects only on a real change: opting in resets the SDK log and applies the token again,
 * and opting out turns remote config off and deletes the session directory.
 */
package io.repro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

final public class OptInManager {

    static class DefaultOptIn {
        private boolean value = false;
        private boolean loaded = false;

        private void load() {
            Bundle metaData = ReproUtils.getMetaData();
            // Opted in by default if metadata isn't set
            if (metaData != null && metaData.containsKey("io.repro.android.EndUserOptInDefault")) {
                Object valueObj = metaData.get("io.repro.android.EndUserOptInDefault");
                if (valueObj instanceof Boolean) {
                    value = (Boolean) valueObj;
                } else {
                    SdkLogger.logError(
                            "metadata 'io.repro.android.EndUserOptInDefault' must be boolean type.");
                    value = true;
                }
            } else {
                value = true;
            }
            loaded = true;
        }

        boolean getValue() {
            if (!loaded) {
                load();
            }
            return value;
        }
    }

    static class StoredOptIn {
        /**
         * Null means nothing has been stored yet, which makes isOptedIn fall back to the metadata
         * default.
         */
        private Boolean value = null;
        private boolean loaded = false;

        private void load() {
            SharedPreferences preferences = ReproUtils.getApplication().getSharedPreferences(
                    "io.repro.android.OptInStatus", Context.MODE_PRIVATE);
            value = preferences.contains("OptedIn")
                    ? preferences.getBoolean("OptedIn", true) : null;
            loaded = true;
        }

        private void save() {
            SharedPreferences preferences = ReproUtils.getApplication().getSharedPreferences(
                    "io.repro.android.OptInStatus", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("OptedIn", value);
            editor.apply();
            // Marks the cache loaded, so the next get returns the value just set without reading
            // preferences; apply writes to disk asynchronously.
            loaded = true;
        }

        Boolean get() {
            if (!loaded) {
                load();
            }
            return value;
        }

        void set(boolean value) {
            this.value = value;
            save();
        }
    }

    private static StoredOptIn storedOptIn = new StoredOptIn();
    private static DefaultOptIn defaultOptIn = new DefaultOptIn();

    private static void onOptedIn() {
        SdkLogger.logVerbose("OptInStatus: OPTOUT -> OPTIN");
        SdkLogger.reset();
        Repro.setToken(ConfigManager.getToken());
    }

    static synchronized void setOptedIn(boolean optedInNew) {
        // The old state is read before saving, so the comparison sees the previous effective
        // value, default included. Example: nothing stored and a default of true, so
        // setOptedIn(false) runs onOptedOut, and a later setOptedIn(true) runs onOptedIn.
        boolean isOptedInOld = isOptedIn();
        storedOptIn.set(optedInNew);

        if (!isOptedInOld && optedInNew) {
            onOptedIn();
        } else if (isOptedInOld && !optedInNew) {
            onOptedOut();
        }
    }

    private static void onOptedOut() {
        SdkLogger.logVerbose("OptInStatus: OPTIN -> OPTOUT");
        ConfigManager.remoteConfig.set(false);
        if (Session.getSessionDir() != null) {
            ReproUtils.deleteRecursively(Session.getSessionDir());
            Session.setSessionDir(null);
        }
    }

    public static synchronized boolean isOptedIn() {
        // A stored value, when present, wins over the default; get is called twice but loads only
        // once.
        return storedOptIn.get() != null ? storedOptIn.get() : defaultOptIn.getValue();
    }
}
