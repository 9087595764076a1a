/*
 * Assembles the JSON snapshot of user and device data that JavaScript in a WebView obtains through
 * ProfileBridge.getValues(). buildUserProfile() starts from the current session profile and moves
 * time zone and locale into a device info object. It then adds the user id and optional Silver Egg
 * recommendations.
 */
package io.repro.android;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileBuilder {

    /**
     * Empty strings become null so the matching put() leaves the key out instead of storing "".
     */
    private static String emptyToNull(String string) {
        return "".equals(string) ? null : string;
    }

    /**
     * Returns null if a put fails or the recommendation string isn't valid JSON; a null
     * recommendation string just omits that key.
     */
    public static JSONObject buildUserProfile(final String silverEggRecommendationJson) {
        final JSONObject userProfile = Session.getProfile().toJson();

        // Time zone and locale move out of the profile into device info, as the values of their
        // {type, value} entries. Absent keys come back empty and are then omitted.
        final JSONObject timezoneEntry = userProfile.optJSONObject("___repro___time_zone");
        final JSONObject localeEntry = userProfile.optJSONObject("___repro___locale");
        final String timezone = timezoneEntry != null ? timezoneEntry.optString("value") : "";
        final String locale = localeEntry != null ? localeEntry.optString("value") : "";
        userProfile.remove("___repro___time_zone");
        userProfile.remove("___repro___locale");

        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("os_version", emptyToNull(ConfigManager.osVersion));
            deviceInfo.put("os_name", "android");
            deviceInfo.put("device_name", emptyToNull(ConfigManager.deviceInfo));
            deviceInfo.put("locale", emptyToNull(locale));
            deviceInfo.put("timezone", emptyToNull(timezone));
            deviceInfo.put("idfv", emptyToNull(Repro.getDeviceID()));
            deviceInfo.put("idfa", emptyToNull(ConfigManager.getAdvertisingId()));
            deviceInfo.put("push_enabled", PushNotificationTracker.areNotificationsEnabled(ReproUtils.getApplication()));

            JSONObject result = new JSONObject();
            // An empty user id is left out of the result.
            result.put("__repro_user_id", emptyToNull(ConfigManager.getUserId()));
            result.put("__repro_user_profile", userProfile);
            result.put("__repro_device_info", deviceInfo);
            if (silverEggRecommendationJson != null) {
                result.put("__silver_egg_recommendations", new JSONObject(silverEggRecommendationJson));
            }
            return result;
        } catch (JSONException e) {
            SdkLogger.logDebug("Failed to dump user profiles or device information.", e);
            return null;
        }
    }

    /**
     * Keeps the recommendation string given at construction and rebuilds the whole profile on each
     * getValues() call, so JavaScript sees current values; a null from the builder reaches
     * JavaScript as null.
     */
    public static class ProfileBridge {
        private final String data;

        public ProfileBridge(String data) {
            this.data = data;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getValues() {
            JSONObject profile = UserProfileBuilder.buildUserProfile(data);
            if (profile == null) {
                return null;
            }
            return profile.toString();
        }
    }
}
