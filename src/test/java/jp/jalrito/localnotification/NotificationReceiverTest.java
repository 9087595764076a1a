/*
 * Sends NotificationReceiver a broadcast with title, message, request code and channel extras,
 * then checks the posted notification. The request code becomes the notification id, and the texts
 * and channel are carried over. The notification must auto-cancel, use the app's notification_icon
 * drawable, and open FileCheckActivity when tapped.
 */
package jp.jalrito.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import jp.jalrito.mikoto.FileCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    @Test
    public void anAlarmPostsTheNotificationItCarries() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, NotificationReceiver.class).putExtra("TITLE", "RSRS")
                .putExtra("MESSAGE", "Stamina is full").putExtra("REQUEST_CODE", 7).putExtra("CHANNEL", "stamina"));
        // Idling the main looper delivers the broadcast, so the notification is posted before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Found only if the receiver posted it with the REQUEST_CODE extra, 7, as its id.
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("RSRS", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Stamina is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("stamina", notification.getChannelId());
        // Checks that the auto-cancel bit is set, whatever other flags are set.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        int icon = app.getResources().getIdentifier("notification_icon", "drawable", app.getPackageName());
        // getIdentifier returns 0 when no such drawable exists, so this keeps the next check from
        // passing with two zeros.
        assertNotEquals(0, icon);
        assertEquals(icon, notification.getSmallIcon().getResId());
        assertEquals(FileCheckActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
