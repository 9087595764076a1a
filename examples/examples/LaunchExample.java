/*
 * Drives the app's start-up under Robolectric the way the launcher would, printing each step. It
 * resolves the launcher intent from the package manager and reads one boolean meta-data flag. It
 * then builds the launcher activity with that intent and builds the activity it started next. The
 * steps must run in this order, because the second activity is created from the intent the first
 * one recorded as started.
 */
package examples;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import jp.jalrito.mikoto.FileCheckActivity;
import jp.jalrito.mikoto.MikotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Starts the app as Android would, from its manifest, and prints each step. */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("1. Application created: " + app.getClass().getName()
                + " (label \"" + app.getApplicationInfo().loadLabel(app.getPackageManager()) + "\")");

        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER activity declared in the manifest,
        // and getComponent is used without a null check, so a manifest with no launcher activity
        // fails here.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("2. Launcher intent: " + launcher.getComponent().getClassName());
        // GET_META_DATA is needed for metaData to be filled in, and getBoolean gives false when
        // the key is absent.
        boolean check = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getBoolean("mikoto.CheckExpansionFile");
        System.out.println("   mikoto.CheckExpansionFile = " + check);

        // The extra is added before the activity is built, so step 4 can show whether
        // FileCheckActivity passes it on to the intent it starts.
        launcher.putExtra("launch_source", "home screen");
        FileCheckActivity gate = Robolectric.buildActivity(FileCheckActivity.class, launcher).setup().get();
        System.out.println("3. FileCheckActivity started; finishing: " + gate.isFinishing());

        // This returns the intent recorded by the activity's startActivity call, or null if it
        // started nothing, which would make the next line fail.
        Intent next = Shadows.shadowOf(gate).getNextStartedActivity();
        System.out.println("4. It starts " + next.getComponent().getClassName()
                + " with launch_source=\"" + next.getStringExtra("launch_source") + "\"");

        Activity game = Robolectric.buildActivity(MikotoActivity.class, next).setup().get();
        System.out.println("5. On screen: " + game.getClass().getSimpleName()
                + ", resumed; UnityPlayer.currentActivity = " + UnityPlayer.currentActivity.getClass().getSimpleName());
    }
}
