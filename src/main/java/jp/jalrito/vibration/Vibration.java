/*
 * Triggers one fixed vibration on the current Unity activity's vibrator, using the amplitude-aware
 * API from Android 8.0 (API 26) and the duration-only call before that.
 */
package jp.jalrito.vibration;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

public class Vibration
{
    private static void Vibrate()
    {
        final Object vibratorService = UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= 26)
        {
            ((Vibrator) vibratorService).vibrate(VibrationEffect.createOneShot(TARGET_MILLISECONDS, TARGET_AMPLITUDE));
        }
        else//振動バイブレーションを起動させる
        {
            ((Vibrator) vibratorService).vibrate(TARGET_MILLISECONDS);//振動時間は500ミリ秒
        }
    }


    private static int TARGET_MILLISECONDS = 500;//振動するミリ秒数
    /**
     * 255 is the highest amplitude createOneShot accepts; the pre-26 path ignores it.
     */
    private static int TARGET_AMPLITUDE = 255;//振動の強さ
}
