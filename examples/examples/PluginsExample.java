/*
 * Launches the app as the launcher would, then calls each plug-in once the way the Unity scripts
 * do and prints what comes back. Robolectric shadows stand in for the device: secure settings, the
 * vibrator, package manager entries, alert dialogs, the notification manager and activity results.
 * Plug-in callbacks are collected in UnityPlayer.sentMessages. That list is cleared before the
 * advertising-id call, so the final listing starts from that call. The @Config shadow from
 * MemoryCheckerTest serves the memory query.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.Status;
import com.raltetia.deviceinfo_android.BuildInfo;
import com.raltetia.deviceinfo_android.CurrencyInfo;
import com.raltetia.deviceinfo_android.LocaleInfo;
import com.raltetia.deviceinfo_android.PackageInfo;
import com.raltetia.deviceinfo_android.SecureInfo;
import com.unity3d.player.UnityPlayer;

import jp.jalrito.advertisingid.ADID;
import jp.jalrito.localnotification.NotificationReceiver;
import jp.jalrito.memorychecker.MemoryChecker;
import jp.jalrito.memorychecker.MemoryCheckerTest;
import jp.jalrito.mikoto.FileCheckActivity;
import jp.jalrito.mikoto.MikotoActivity;
import jp.jalrito.mikoto.NativeDialog;
import jp.jalrito.mikoto.NativeLauncher;
import jp.jalrito.mikoto.OfficialTwitterLaunch;
import jp.jalrito.mikoto.RootDetect;
import jp.jalrito.vibration.Vibration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

/** Launches the app, then plays the game's Unity scripts: each plug-in is called once and its result printed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemoryCheckerTest.ShadowMemoryActivityManager.class)
public class PluginsExample {
    /** Calls a private static or instance method, as the Unity scripts do through JNI. */
    private static Object jni(Class<?> type, Object target, String name) throws Exception {
        // getDeclaredMethod finds only a no-argument method declared on the type itself, not an
        // inherited one. Pass null as target for a static method. setAccessible lets private
        // methods be invoked, and any exception the method throws arrives wrapped in
        // InvocationTargetException.
        Method method = type.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    private static void idle() {
        // Runs every task queued on the main looper up to the current clock. It is needed wherever
        // a click or broadcast posts its work to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void plugins() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        FileCheckActivity gate = Robolectric.buildActivity(FileCheckActivity.class, launcher).setup().get();
        // The game activity is built from the intent the gate activity recorded, so it receives
        // whatever extras the gate put there.
        Activity game = Robolectric.buildActivity(MikotoActivity.class, shadowOf(gate).getNextStartedActivity())
                .setup().get();
        System.out.println("Launched: " + UnityPlayer.currentActivity.getClass().getSimpleName());

        // Writes ANDROID_ID into secure settings before SecureInfo is queried, so the printed
        // value is the one written here.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        System.out.println("Device info: build " + Arrays.toString(BuildInfo.GetBuildInfos(new String[] { "Manufacturer", "model" }))
                + ", locale " + Arrays.toString(LocaleInfo.GetLocaleInfos(new String[] { "language", "COUNTRY" }))
                + ", currency " + CurrencyInfo.GetCurrencyCode()
                + ", package " + Arrays.toString(PackageInfo.GetPackageInfos(new String[] { "VersionName", "VersionCode" }))
                + ", ANDROID_ID " + SecureInfo.GetSecureInfo("android_id"));

        jni(Vibration.class, null, "Vibrate");
        Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
        System.out.println("Vibrate: vibrating " + shadowOf(vibrator).isVibrating() + " for "
                + shadowOf(vibrator).getMilliseconds() + " ms");

        System.out.println("GetUsedMemorySize: " + jni(MemoryChecker.class, null, "GetUsedMemorySize") + " bytes");

        // Cleared so that the poll below waits for the advertising-id reply and not an earlier
        // message.
        UnityPlayer.sentMessages.clear();
        ADID.get("Ads", "OnAdvertisingId");
        // Polls up to 500 times at 10 ms, about 5 s in total. If no message arrives, get(0) on the
        // next line throws IndexOutOfBoundsException.
        for (int i = 0; i < 500 && UnityPlayer.sentMessages.isEmpty(); i++) {
            Thread.sleep(10);
        }
        System.out.println("ADID.get: answered with " + Arrays.toString(UnityPlayer.sentMessages.get(0)));

        System.out.println("NativeDialog.Open: " + NativeDialog.Open("RSRS", "Start the game?", "Yes", "No", "Title", "OnDialog")
                + ", IsOpened " + NativeDialog.IsOpened());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the positive button, and idle() then runs the work the dialog's listener posted
        // to the main looper before IsOpened is read again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("  tapped Yes; IsOpened " + NativeDialog.IsOpened());

        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.Main");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity and a MAIN/LAUNCHER filter are registered for the package so that
        // IsApplication and Request can resolve it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(twitter);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(twitter, main);
        System.out.println("NativeLauncher.IsApplication(com.twitter.android): " + NativeLauncher.IsApplication("com.twitter.android")
                + ", Request: " + NativeLauncher.Request("com.twitter.android", "https://twitter.com/home")
                + " -> " + shadowOf(game).getNextStartedActivity());
        File shot = new File(game.getFilesDir(), "screenshot.png");
        // Creates an empty file so the path handed to the share call exists.
        shot.createNewFile();
        System.out.println("OfficialTwitterLaunch.Request: " + OfficialTwitterLaunch.Request("Cleared stage 3!", shot.getPath()));
        // The started intent carries the share intent inside EXTRA_INTENT, as a chooser intent
        // does, so the share's type, stream and text are read from that inner intent.
        Intent post = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("  shares " + post.getType() + " " + post.getParcelableExtra(Intent.EXTRA_STREAM)
                + " \"" + post.getStringExtra(Intent.EXTRA_TEXT) + "\"");

        System.out.println("RootDetect.isGlowingRed: " + RootDetect.isGlowingRed() + " (Build.TAGS " + Build.TAGS
                + "; a launchable su on this host counts too)");

        // This is an explicit broadcast to NotificationReceiver, delivered by idle(). The
        // notification is then looked up by id 3, the value passed as REQUEST_CODE.
        app.sendBroadcast(new Intent(app, NotificationReceiver.class).putExtra("TITLE", "RSRS")
                .putExtra("MESSAGE", "Your stamina is full.").putExtra("REQUEST_CODE", 3).putExtra("CHANNEL", "stamina"));
        idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(3);
        System.out.println("Local notification 3 in channel " + notification.getChannelId() + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

        jni(MikotoActivity.class, game, "SignInForPlayGames");
        // Takes the intent started for a result. receiveResult below returns the result through
        // the same intent and request code, which reaches the activity's onActivityResult.
        Intent signIn = shadowOf(game).getNextStartedActivityForResult().intent;
        System.out.println("SignInForPlayGames: started " + signIn.getAction() + " for " + signIn.getStringExtra("serverClientId"));
        // Status code 0 is the success code of the play-services status codes. The id, display
        // name and id token extras make up the signed-in account the checks below read.
        shadowOf(game).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(Auth.SignInApi.EXTRA_STATUS, new Status(0)).putExtra(Auth.SignInApi.EXTRA_ID, "108")
                .putExtra(Auth.SignInApi.EXTRA_DISPLAY_NAME, "Player One").putExtra(Auth.SignInApi.EXTRA_ID_TOKEN, "eyJ.token"));
        System.out.println("  completed " + jni(MikotoActivity.class, game, "IsSignInForPlayGamesCompleted")
                + ", signed in " + jni(MikotoActivity.class, game, "IsSignedInForPlayGames")
                + ", id token " + jni(MikotoActivity.class, game, "GetPlayGamesIdToken"));

        System.out.println("UnityPlayer.sentMessages:");
        // Lists every message collected since the clear before the advertising-id call.
        for (String[] message : UnityPlayer.sentMessages) {
            System.out.println("  " + Arrays.toString(message));
        }
    }
}
