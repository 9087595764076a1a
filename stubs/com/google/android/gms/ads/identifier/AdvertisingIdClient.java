// Stand-in for the advertising-id client (the ad service can't run here). The id is made once per
// install and kept with the limit-ad-tracking switch in the shared preferences named PREFS; the key
// "available" set to false plays a device without the service. Like the real client it refuses the
// main thread.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static final String PREFS = "com.google.android.gms.ads.identifier";

    public static Info getAdvertisingIdInfo(Context context) throws IOException, IllegalStateException,
            GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean("available", true)) {
            throw new GooglePlayServicesNotAvailableException(1);
        }
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return new Info(id, prefs.getBoolean("limit_ad_tracking", false));
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() { return id; }

        public boolean isLimitAdTrackingEnabled() { return limitAdTrackingEnabled; }
    }
}
