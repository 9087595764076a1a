/*
 * Checks that MemoryChecker's non-public GetUsedMemorySize reports the process's total PSS in
 * bytes. The method is reached by reflection, and a shadow ActivityManager supplies fixed memory
 * info, since Robolectric's own has none.
 */
package jp.jalrito.memorychecker;

import static org.junit.Assert.assertEquals;

import android.app.ActivityManager;
import android.os.Debug;

import jp.jalrito.mikoto.MikotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemoryCheckerTest.ShadowMemoryActivityManager.class)
public class MemoryCheckerTest {
    /** Robolectric's ActivityManager has no process memory info: this one reports a PSS of 3 000 000 kB. */
    @Implements(ActivityManager.class)
    public static class ShadowMemoryActivityManager extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // Totals 1_000_000 + 1_500_000 + 500_000 = 3_000_000 kB, which is 3_072_000_000 bytes
            // once multiplied by 1024. That is above Integer.MAX_VALUE (2_147_483_647), so an int
            // result would overflow.
            info.dalvikPss = 1_000_000;
            info.nativePss = 1_500_000;
            info.otherPss = 500_000;
            return new Debug.MemoryInfo[] { info };
        }
    }

    @Test
    public void usedMemoryIsTheTotalPssInBytesAboveTwoGiB() throws Exception {
        Robolectric.buildActivity(MikotoActivity.class).setup();
        Method getUsedMemorySize = MemoryChecker.class.getDeclaredMethod("GetUsedMemorySize");
        getUsedMemorySize.setAccessible(true);

        // invoke returns a boxed value, so this equals only a Long of 3_072_000_000; an Integer or
        // an overflowed result fails.
        assertEquals(3_000_000L * 1024, getUsedMemorySize.invoke(null));
    }
}
