/*
 * Checks how the SDK derives its settings under Robolectric. The device id comes from ANDROID_ID
 * and the id mode and salt meta-data. The end-user opt-in comes from meta-data and stored
 * preferences. A config fetch fills missing keys with defaults and sets the server time offset,
 * and URL filter patterns come from meta-data. The SdkState rule resets the SDK's caches around
 * each test. A test that rereads meta-data partway through calls SdkState.reset first, because
 * cached values would otherwise keep the earlier read.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the SDK takes from the manifest meta-data, the stored choices and the config answer. */
@RunWith(RobolectricTestRunner.class)
public class SdkSettingsTest {
    /**
     * Runs SdkState.before and after around each test; its app field is the Application whose
     * secure settings and preferences the tests write.
     */
    @Rule
    public final SdkState sdk = new SdkState();

    /**
     * Puts ANDROID_ID into the test Application's secure settings, where the ANDROID_ID modes of
     * getDeviceID find it.
     */
    private void setAndroidId(String id) {
        Settings.Secure.putString(sdk.app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // A BigInteger with signum 1 drops leading zero bytes, so %032x pads back to 32 hex
        // digits: a digest starting 0x0a gives "0a…", not "a…".
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void theDeviceIdIsTheAndroidIdByDefaultAndTheSdkIdWhenThatIsEmpty() {
        setAndroidId("a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", Repro.getDeviceID());

        // An empty ANDROID_ID falls back to "sdk-" plus a UUID; the second call must return the
        // same id, so it is kept rather than regenerated.
        setAndroidId("");
        String id = Repro.getDeviceID();
        assertTrue(id, id.startsWith("sdk-") && ReproUtils.isUuid(id.substring(4)));
        assertEquals(id, Repro.getDeviceID());
    }

    @Test
    public void theMd5ModeHashesTheAndroidIdAfterTheHashedSalt() throws Exception {
        SdkState.putMetaData("io.repro.android.DeviceID.Mode", "ANDROID_ID_MD5");
        SdkState.putMetaData("io.repro.android.DeviceID.Salt", "pepper");
        setAndroidId("a1b2c3d4e5f60718");

        // Traced: md5("repro:pepper") gives 32 hex characters, the ANDROID_ID is appended, and
        // that string is hashed again, so the raw ANDROID_ID never appears in the result.
        assertEquals(md5(md5("repro:pepper") + "a1b2c3d4e5f60718"), Repro.getDeviceID());
    }

    @Test
    public void theUuidModeNeverUsesTheAndroidId() {
        SdkState.putMetaData("io.repro.android.DeviceID.Mode", "UUID");
        setAndroidId("a1b2c3d4e5f60718");

        // In UUID mode the id equals the stored SDK id even though a usable ANDROID_ID is set.
        assertEquals(SdkIdStore.getSdkId(), Repro.getDeviceID());
        assertTrue(SdkIdStore.getSdkId().startsWith("sdk-"));
    }

    @Test
    public void theOptInDefaultComesFromMetaDataAndIsOnUnlessFalse() {
        SdkState.putMetaData("io.repro.android.EndUserOptInDefault", false);
        assertFalse(OptInManager.isOptedIn());

        // Drops the cached default so the next isOptedIn reads the meta-data again; the string
        // "no" replaces the boolean, and only a boolean false turns the default off.
        SdkState.reset();
        SdkState.putMetaData("io.repro.android.EndUserOptInDefault", "no");
        assertTrue(OptInManager.isOptedIn());
    }

    @Test
    public void aStoredOptInChoiceWinsOverTheDefaultAfterARestart() {
        OptInManager.setOptedIn(false);
        // Reset clears only in-memory state, so the choice persisted by setOptedIn survives, as
        // across a process restart.
        SdkState.reset();
        assertFalse(OptInManager.isOptedIn());

        // Writes the stored choice directly under the preference file and key the SDK uses; the
        // false default set afterwards still loses to it.
        sdk.app.getSharedPreferences("io.repro.android.OptInStatus", Context.MODE_PRIVATE).edit()
                .putBoolean("OptedIn", true).commit();
        SdkState.reset();
        SdkState.putMetaData("io.repro.android.EndUserOptInDefault", false);
        assertTrue(OptInManager.isOptedIn());
    }

    @Test
    public void keysMissingFromTheConfigTakeTheDefaultsAndRespondedAtSetsTheServerOffset() throws Exception {
        ConfigManager.ConfigSettings settings = ConfigManager.settings;
        // Non-default starting values make it visible that fetchConfig resets every key absent
        // from partial_config.json.
        settings.setDataUploadInterval(50);
        settings.setAllowDataCompression(true);
        settings.setRemoteConfig(new JSONObject().put("stage", 1));
        // A one-element array lets the lambda record the result, since captured locals must be
        // effectively final; the check right after fetchConfig relies on the callback having run
        // before it returns.
        final boolean[] trackable = {false};
        ConfigManager.urls.setLocalConfigPath("partial_config.json");
        long before = System.currentTimeMillis();
        try {
            ConfigManager.fetchConfig(result -> trackable[0] = result);
            long after = System.currentTimeMillis();

            assertTrue(trackable[0]);
            assertEquals(3000, settings.getDataUploadInterval());
            assertFalse(settings.isAllowDataCompression());
            assertNull(settings.getRemoteConfig());
            assertEquals("", settings.getMerchantInfo().domain);
            long offset = settings.getServerTimeOffset();
            // The offset is the config's responded-at time minus the local clock at receipt, and
            // the assertion implies that time is 2_000_000_000_000 ms. Because receipt lies
            // between before and after, the offset falls between 2_000_000_000_000 - after and
            // 2_000_000_000_000 - before.
            assertTrue(offset >= 2_000_000_000_000L - after && offset <= 2_000_000_000_000L - before);
        } finally {
            // ConfigManager's urls and settings are static and SdkState.reset does not touch them,
            // so they are restored here for later tests.
            ConfigManager.urls.setLocalConfigPath("");
            settings.setServerTimeOffset(0);
        }
    }

    @Test
    public void openUrlFilterPatternsComeFromMetaDataSplitAtSemicolons() {
        OpenUrlFilter filter = OpenUrlFilter.getInstance();
        filter.loadUrlPatternsFromManifest();
        // With no meta-data entry the filter holds no patterns and matches nothing.
        assertFalse(filter.matchesUrlPattern("https://shop.example/items/1"));

        // Entries are split at ';', so this yields a start-anchored shop prefix and a "/sale"
        // suffix around an empty middle entry.
        SdkState.putMetaData("io.repro.android.OpenUrlFilterRegExList", "^https://shop\\.example/;;/sale$");
        filter.loadUrlPatternsFromManifest();
        assertTrue(filter.matchesUrlPattern("https://shop.example/items/1"));
        // Matching is partial: "/sale$" matches only the end of this URL.
        assertTrue(filter.matchesUrlPattern("rsrs://store/sale"));
        // Fails both patterns: it does not start with the shop prefix, and it ends in
        // "shop.example/" rather than "/sale".
        assertFalse(filter.matchesUrlPattern("https://other.example/sale?from=shop.example/"));
    }
}
