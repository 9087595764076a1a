/*
 * Drives NativeDialog.Open with an activity built by Robolectric and checks the dialog it shows
 * and what a tap sends to the game. Each tap clicks a button of the latest AlertDialog and then
 * idles the main looper before UnityPlayer.sentMessages is read. Each entry there holds the object
 * name, the method name and the pressed button. Open returns false and shows nothing without a
 * title, message or positive label. With no negative label the dialog is cancelable, and with an
 * empty method name a tap sends nothing.
 */
package jp.jalrito.mikoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeDialogTest {
    @Before
    public void start() {
        Robolectric.buildActivity(MikotoActivity.class).setup();
        // The message list is static, so it is cleared after setup; the indexes 0 and 1 below then
        // count only this test's sends.
        UnityPlayer.sentMessages.clear();
    }

    /** Taps a button of the dialog now shown and lets the main looper run. */
    private static void tap(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs whatever the click queued on the main looper before the caller checks
        // sentMessages.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTappedButtonIsSentToTheGame() {
        assertTrue(NativeDialog.Open("Title", "Buy?", "Yes", "No", "Shop", "OnAnswer"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(NativeDialog.IsOpened());
        // With a negative button the dialog cannot be cancelled, unlike the one-button dialog in
        // the last test.
        assertFalse(shadowOf(dialog).isCancelable());

        tap(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[] { "Shop", "OnAnswer", "positive" }, UnityPlayer.sentMessages.get(0));
        // The tap closes the dialog, so a second Open below can show a new one.
        assertFalse(NativeDialog.IsOpened());

        NativeDialog.Open("Title", "Buy?", "Yes", "No", "Shop", "OnAnswer");
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertArrayEquals(new String[] { "Shop", "OnAnswer", "negative" }, UnityPlayer.sentMessages.get(1));
    }

    @Test
    public void titleMessageAndPositiveLabelAreRequired() {
        assertFalse(NativeDialog.Open("", "Buy?", "Yes", "No", "Shop", "OnAnswer"));
        assertFalse(NativeDialog.Open("Title", null, "Yes", "No", "Shop", "OnAnswer"));
        assertFalse(NativeDialog.Open("Title", "Buy?", "", "No", "Shop", "OnAnswer"));
        // None of the three rejected calls may have built a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutNegativeItIsCancelableAndWithoutBothNamesNothingIsSent() {
        assertTrue(NativeDialog.Open("Title", "Saved.", "OK", null, "Shop", ""));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());

        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, UnityPlayer.sentMessages.size());
    }
}
