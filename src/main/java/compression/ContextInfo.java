package compression;

import android.content.Context;

import io.repro.android.ConfigManager;
import io.repro.android.ReproUtils;

/**
 * The extras an event chunk's context carries. Each getter returns null while its value is
 * unknown, so the uploader asks again on a later pass.
 */
public class ContextInfo {

    public static final String KEY_GOOGLE_AD_ID = "google_ad_id";
    public static final String KEY_INSTALL_REFERRER = "install_referrer";
    public static final String KEY_FIREBASE_APP_ID = "firebase_app_id";
    public static final String KEY_FIREBASE_INSTANCE_ID = "firebase_instance_id";

    /**
     * The advertising id ConfigManager keeps.
     */
    public static String getGoogleAdId() {
        return emptyToNull(ConfigManager.getAdvertisingId());
    }

    /**
     * The SDK keeps no install referrer.
     */
    public static String getInstallReferrer() {
        return null;
    }

    /**
     * The app's google_app_id string resource.
     */
    public static String getFirebaseAppId() {
        Context context = ReproUtils.getApplication();
        if (context == null) {
            return null;
        }
        int id = ReproUtils.getResourceId(context, "google_app_id", "string");
        return id == 0 ? null : emptyToNull(context.getString(id));
    }

    /**
     * The push token ConfigManager stores.
     */
    public static String getFirebaseInstanceId() {
        return emptyToNull(ConfigManager.loadPushRegistrationId());
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
