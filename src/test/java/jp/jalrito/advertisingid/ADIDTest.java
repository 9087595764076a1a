/*
 * Checks the answer ADID.get delivers to the game. Each test seeds an advertising id in the
 * preferences named AdvertisingIdClient.PREFS, then asks for it. Exactly one message must arrive
 * in UnityPlayer.sentMessages, holding the target object, the method name and the id. Limited
 * tracking or an unavailable lookup must give an empty id.
 */
package jp.jalrito.advertisingid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import jp.jalrito.mikoto.MikotoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ADIDTest {
    private SharedPreferences service;

    @Before
    public void start() {
        // Builds a MikotoActivity first and seeds its preferences file with the id the lookup
        // should return.
        MikotoActivity activity = Robolectric.buildActivity(MikotoActivity.class).setup().get();
        service = activity.getSharedPreferences(AdvertisingIdClient.PREFS, Context.MODE_PRIVATE);
        service.edit().putString("id", "38400000-8cf0-11bd-b23e-10b96e40000d").commit();
        // The message list is static and outlives each test, so it is cleared before each one.
        UnityPlayer.sentMessages.clear();
    }

    /** Asks for the id as the game does and returns the one message it gets back. */
    private static String[] askForId() throws InterruptedException {
        ADID.get("Ads", "OnAdvertisingId");
        // The answer arrives asynchronously, so this polls up to 500 × 10 ms = 5 s for the first
        // message.
        for (int i = 0; i < 500 && UnityPlayer.sentMessages.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // The extra 50 ms gives a second message time to arrive, so the size check catches a
        // duplicate answer.
        Thread.sleep(50);
        assertEquals(1, UnityPlayer.sentMessages.size());
        return UnityPlayer.sentMessages.remove(0);
    }

    @Test
    public void theIdIsSentToTheGame() throws Exception {
        assertArrayEquals(new String[] { "Ads", "OnAdvertisingId", "38400000-8cf0-11bd-b23e-10b96e40000d" }, askForId());
    }

    @Test
    public void limitedTrackingOrAFailedLookupSendsAnEmptyId() throws Exception {
        service.edit().putBoolean("limit_ad_tracking", true).commit();
        assertEquals("", askForId()[2]);

        // Tracking is no longer limited but the lookup is marked unavailable, which must still
        // yield an empty id.
        service.edit().putBoolean("limit_ad_tracking", false).putBoolean("available", false).commit();
        assertEquals("", askForId()[2]);
    }
}
