/*
 * Robolectric tests for the BuildInfo, LocaleInfo, CurrencyInfo, PackageInfo and SecureInfo
 * lookups. Single-key lookups match keys in any case, batch lookups answer in key order, and a key
 * a lookup doesn't answer gives null.
 */
package com.raltetia.deviceinfo_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import jp.jalrito.mikoto.MikotoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    /**
     * Captured when each test instance is built, so that restoreLocale can undo a test's
     * Locale.setDefault.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void buildLocaleAndCurrencyAnswerTheirKeysInAnyCase() {
        // ShadowBuild sets Build.MODEL for this test only.
        ShadowBuild.setModel("Pixel 9");
        assertEquals("Pixel 9", BuildInfo.GetBuildInfo("model"));
        // SDK_INT is not a key that GetBuildInfos answers, so its slot is null.
        assertArrayEquals(new String[] { Build.BRAND, null, "Pixel 9" },
                BuildInfo.GetBuildInfos(new String[] { "Brand", "SDK_INT", "MODEL" }));

        // With the UK locale as default, country reads GB and the currency code reads GBP.
        Locale.setDefault(Locale.UK);
        assertEquals("GB", LocaleInfo.GetLocaleInfo("country"));
        // en-GB has no script, so that slot is null; display names are given in English because
        // the default locale is English.
        assertArrayEquals(new String[] { "en", null, "United Kingdom", "English" },
                LocaleInfo.GetLocaleInfos(new String[] { "Language", "script", "DISPLAYCOUNTRY", "displayLanguage" }));
        assertEquals("GBP", CurrencyInfo.GetCurrencyCode());
    }

    @Test
    public void packageAndSecureInfoReadTheRunningApp() {
        // setup() runs the activity through create, start and resume, which gives the lookups a
        // running app to read.
        Activity activity = Robolectric.buildActivity(MikotoActivity.class).setup().get();
        // Stores the id in Robolectric's secure settings, where SecureInfo reads it back.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        assertEquals("1", PackageInfo.GetPackageInfo("versionCode"));
        assertArrayEquals(new String[] { "1.0", null, "1" },
                PackageInfo.GetPackageInfos(new String[] { "VERSIONNAME", "label", "versioncode" }));
        assertEquals("9774d56d682e549c", SecureInfo.GetSecureInfo("android_id"));
        assertArrayEquals(new String[] { null, "9774d56d682e549c" },
                SecureInfo.GetSecureInfos(new String[] { "serial", "ANDROID_ID" }));
        // A setting that was never stored reads as null.
        assertNull(SecureInfo.GetSecureInfo("bluetooth_name"));
    }
}
