package io.repro.android;

import android.app.Application;
import android.net.Uri;

/**
 * The SDK's start: the app calls setup once, from its Application.
 */
public final class Repro {

    public interface OpenUrlCallback {
        void onOpened(Uri uri);
    }

    /**
     * Sets going the pieces nothing else starts, registers the session's activity callbacks once,
     * then sets the token, which activates the session.
     */
    public static void setup(Application application, String token) {
        ReproUtils.setApplication(application);
        ConfigManager.loadConfigFromAssets();
        if (ReproUtils.createBaseDirectory()) {
            ReproUtils.createPendingUploadDir();
            ReproUtils.createPendingRecoveryDir();
        }
        AdvertisingIdUtil.loadCollectionEnabledFromManifest();
        OpenUrlFilter.getInstance().loadUrlPatternsFromManifest();
        CrashReporter.installHandler();
        LegacyFileSorter.sortLegacyFiles();
        PushNotificationTracker.fetchPushToken(new PushNotificationTracker.TokenCallback() {
            @Override
            public void onToken(String pushToken) {
                ConfigManager.savePushRegistrationId(pushToken);
            }
        });
        if (!SessionActivityCallbacks.registered) {
            application.registerActivityLifecycleCallbacks(new SessionActivityCallbacks());
            SessionActivityCallbacks.registered = true;
        }
        setToken(token);
    }

    /**
     * Stores the token and activates the session on the mediator's thread.
     */
    public static void setToken(String token) {
        ConfigManager.setToken(token);
        ActivityMediator.activate(true);
    }

    public static void setUserID(String userId) {
        ConfigManager.setUserId(userId);
    }

    public static void setOptedIn(boolean optedIn) {
        OptInManager.setOptedIn(optedIn);
    }

    public static String getDeviceID() {
        return DeviceIdProvider.getDeviceId();
    }
}
