package jp.jalrito.mikoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class FileCheckActivityTest {
    @Test
    public void launcherStartsMikotoActivityWithTheLaunchExtras() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("launched_from", "push");
        FileCheckActivity activity = Robolectric.buildActivity(FileCheckActivity.class, launch).setup().get();

        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MikotoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("push", started.getStringExtra("launched_from"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
