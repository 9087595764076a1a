/*
 * Checks that the launch-via-push event is tracked only after a push notification has been opened,
 * and once per open. The test calls SendLaunchViaPushNotificationEvent before and after the
 * receive handler's onOpen calls and compares what GrowthPush recorded.
 */
package jp.jalrito.mikoto;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.growthpush.GrowthPush;
import com.growthpush.handler.BaseReceiveHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MikotoApplicationTest {
    @Test
    public void anOpenedPushNotificationIsTrackedOnceUntilTheNextOpen() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> tracked = GrowthPush.getInstance().getTrackedEvents();
        // The recorded list is cleared in place, so the counts below start from zero whatever was
        // tracked before this test.
        tracked.clear();
        BaseReceiveHandler handler = GrowthPush.getInstance().getReceiveHandler();

        MikotoApplication.SendLaunchViaPushNotificationEvent();
        assertEquals(0, tracked.size());

        handler.onOpen(app, new Intent());
        // One open allows one event: of these two calls only the first is recorded.
        MikotoApplication.SendLaunchViaPushNotificationEvent();
        MikotoApplication.SendLaunchViaPushNotificationEvent();
        assertEquals(Arrays.asList("Launch via push notification"), tracked);

        handler.onOpen(app, new Intent());
        // A second open allows one more event, so the list grows to two entries.
        MikotoApplication.SendLaunchViaPushNotificationEvent();
        assertEquals(2, tracked.size());
    }
}
