/*
 * Reads the device's Settings.Secure ANDROID_ID through the application's content resolver. If the
 * setting is null, it raises a soft assertion and returns an empty string.
 */
package io.repro.android;

import android.provider.Settings;

final class AndroidIdProvider {

    static String getAndroidId() {
        String androidId = Settings.Secure.getString(
                ReproUtils.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            ReproAssert.fail("androidID should not be null");
            return "";
        }
        return androidId;
    }

}
