/*
 * Looks up the Google advertising ID on a dedicated background thread and hands the result to a
 * callback. It also holds a flag saying whether collection is enabled, which can be set from
 * application meta-data. fetchAdvertisingId validates its arguments and checks by reflection that
 * the Play Services class exists before scheduling work. The callback fires only when a task was
 * scheduled, and it fires on the executor thread.
 */
package io.repro.android;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

final class AdvertisingIdUtil {

    /**
     * Called once per scheduled lookup. It is not called at all when fetchAdvertisingId returns
     * early.
     */
    interface AdvertisingIdCallback {
        /**
         * @param id -- aaid or "" if it can't be retrieved.
         */
        void onIdReceived(String id);
    }

    /**
     * A single worker runs the blocking Play Services lookup away from the caller's thread.
     * Overlapping requests run one after another in submission order.
     */
    private static ExecutorService executor =
            ReproUtils.newSingleThreadExecutor("io.repro.android.AAIDUtil");
    /**
     * Starts as true and is changed only by loadCollectionEnabledFromManifest. It is read through
     * isCollectionEnabled.
     */
    private static boolean collectionEnabled = true;

    static void fetchAdvertisingId(final Context context, final AdvertisingIdCallback callback) {
        // ReproAssert.fail may throw when configured to. Otherwise the method returns without
        // scheduling anything and without calling the callback.
        if (context == null || callback == null) {
            ReproAssert.fail("context and callback should not be null");
            return;
        }

        // Without the class on the classpath nothing is scheduled, so the caller gets no callback
        // at all, not even an empty string.
        if (!isAdvertisingIdClientAvailable()) {
            SdkLogger.logVerbose("AdvertisingIdClient not found");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays empty when limit-ad-tracking is on or when any of the caught failures
                // occurs, so the callback always receives a non-null string.
                String result = "";
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (info.isLimitAdTrackingEnabled()) {
                        SdkLogger.logVerbose("AAID is disabled");
                    } else {
                        result = info.getId();
                    }
                } catch (IOException | IllegalStateException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    SdkLogger.logVerbose(e.getLocalizedMessage());
                } catch (Exception e) {
                    SdkLogger.logError(e.getLocalizedMessage());
                } catch (NoClassDefFoundError e) {
                    SdkLogger.logWarning("The lib 'play-services-ads' seems to not be linked in. AAID not available. Orig err msg: "
                            + e.getLocalizedMessage());
                }
                callback.onIdReceived(result);
            }
        });
    }

    static boolean isCollectionEnabled() {
        return collectionEnabled;
    }

    /**
     * Naming the class as a string lets this check run without linking AdvertisingIdClient itself.
     */
    private static boolean isAdvertisingIdClientAvailable() {
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * A missing Bundle or key leaves the current value unchanged. A non-Boolean value, such as the
     * string "yes", logs an error and also leaves the flag at its prior value, true by default.
     */
    static void loadCollectionEnabledFromManifest() {
        final Bundle meta = ReproUtils.getMetaData();
        if (meta == null) return;

        final String key = "io.repro.android.AAIDCollectionEnabled";
        if (!meta.containsKey(key)) return;

        final Object value = meta.get(key);
        if (!(value instanceof Boolean)) {
            SdkLogger.logError(String.format("Invalid value set for %s: '%s'",
                    key, value));
            return;
        }
        collectionEnabled = (Boolean) value;
        SdkLogger.logDebug(String.format("Loaded %s: '%b' from AndroidManifest",
                key, collectionEnabled));
    }
}
