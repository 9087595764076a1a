/*
 * Calls the private static Vibration.Vibrate by reflection after an activity has been set up. It
 * then checks that the vibrator shadow recorded exactly one step of 500 ms at full amplitude.
 */
package jp.jalrito.vibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;

import jp.jalrito.mikoto.MikotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VibrationTest {
    @Test
    public void vibratesOnceFor500MsAtFullAmplitude() throws Exception {
        MikotoActivity activity = Robolectric.buildActivity(MikotoActivity.class).setup().get();
        Method vibrate = Vibration.class.getDeclaredMethod("Vibrate");
        vibrate.setAccessible(true);
        // A null receiver works only because Vibrate is static; getDeclaredMethod finds it
        // although it is private.
        vibrate.invoke(null);

        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Robolectric keeps the last effect's segments in a private static field of
        // ShadowVibrator, read here by reflection.
        List<Object> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        assertEquals(1, segments.size());
        StepSegment step = (StepSegment) segments.get(0);
        assertEquals(500, step.getDuration());
        // Full amplitude is 255 of 255, which the segment stores as 1.0; a delta of 0 asks for an
        // exact match.
        assertEquals(255 / 255f, step.getAmplitude(), 0f);
    }
}
