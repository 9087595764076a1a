/*
 * Exercises FileCheckActivity, the launch gate in front of MikotoActivity. Without the check
 * meta-data it forwards at once, keeping the launch extras. With mikoto.CheckExpansionFile set to
 * true, a readable main obb lets it start the app. Otherwise it runs a storage-permission flow of
 * dialogs, each matched exactly: an explanation followed by a request with code 9101, a reinstall
 * message when the permission is held but the file is missing, and a route to the app settings
 * after a denial without rationale.
 */
package jp.jalrito.mikoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileCheckActivityTest {
    /**
     * Shown before each storage-permission request.
     */
    private static final String EXPLAIN = "本アプリではゲームデータの一部をストレージに保存しています。この端末で本アプリを実行するにはストレージへのアクセス権限が必要になります。";
    /**
     * Shown when the permission is held but no readable main obb exists; dismissing it finishes
     * the activity.
     */
    private static final String REINSTALL = "アプリのデータが壊れています。アプリを再インストールしてください。";
    private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE };

    private final Application app = RuntimeEnvironment.getApplication();

    /** Turns the expansion-file check on, as a build with an obb would, and launches the gate. */
    private FileCheckActivity launchWithCheck() {
        // Writes into the existing meta-data bundle before the activity is built, so the check
        // sees the key when it runs during setup.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("mikoto.CheckExpansionFile", true);
        return Robolectric.buildActivity(FileCheckActivity.class).setup().get();
    }

    /** Asserts the shown dialog's message, then dismisses it as the user would. */
    private static void dismissDialog(String message) {
        // The most recently shown dialog; its text must equal the expected constant exactly.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // Idling runs the work the dismissal posts, such as the permission request, finishing or
        // opening settings, before the caller's next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherStartsMikotoActivityWithTheLaunchExtras() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("launched_from", "push");
        FileCheckActivity activity = Robolectric.buildActivity(FileCheckActivity.class, launch).setup().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MikotoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("push", started.getStringExtra("launched_from"));
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking checks that both flags are set while allowing any others on the intent.
        assertEquals(newTask, started.getFlags() & newTask);
    }

    @Test
    public void readableMainObbStartsTheApp() throws Exception {
        // Registers an external storage root so getObbDir resolves, then creates an empty
        // "main.1.<package>.obb"; its presence and readability are enough.
        ShadowEnvironment.addExternalDir("sdcard");
        app.getObbDir().mkdirs();
        assertTrue(new File(app.getObbDir(), "main.1." + app.getPackageName() + ".obb").createNewFile());

        Intent started = shadowOf(launchWithCheck()).getNextStartedActivity();
        assertEquals(MikotoActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void heldPermissionWithoutObbSuggestsReinstallThenFinishes() {
        // With the permission already granted the explanation is skipped, and the missing obb
        // leads straight to the reinstall dialog.
        shadowOf(app).grantPermissions(STORAGE);
        FileCheckActivity activity = launchWithCheck();

        dismissDialog(REINSTALL);
        assertTrue(activity.isFinishing());
        // After the dismissal the activity finishes without ever starting MikotoActivity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void missingPermissionIsExplainedThenRequestedAndAnAnswerChecksAgain() {
        FileCheckActivity activity = launchWithCheck();
        dismissDialog(EXPLAIN);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The later onRequestPermissionsResult calls pass this same code.
        assertEquals(9101, request.requestCode);
        assertEquals(STORAGE[0], request.requestedPermissions[0]);

        // A plain denial (the rationale may still be shown): explain and ask again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        // With the rationale flag set, a denial counts as a plain refusal and the explanation is
        // shown again.
        activity.onRequestPermissionsResult(9101, STORAGE, new int[] { PackageManager.PERMISSION_DENIED });
        dismissDialog(EXPLAIN);

        // A grant: the check runs again and, still without the file, suggests a reinstall.
        shadowOf(app).grantPermissions(STORAGE);
        // After a grant the check runs again; with no obb file present it ends at the reinstall
        // dialog.
        activity.onRequestPermissionsResult(9101, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });
        dismissDialog(REINSTALL);
    }

    @Test
    public void denialWithDontAskAgainLeadsToTheAppSettings() {
        FileCheckActivity activity = launchWithCheck();
        dismissDialog(EXPLAIN);

        // With the rationale flag left false, a denial is taken as "don't ask again", so a dialog
        // pointing to the app settings follows.
        activity.onRequestPermissionsResult(9101, STORAGE, new int[] { PackageManager.PERMISSION_DENIED });
        dismissDialog("アプリの設定からストレージへのアクセス権限を許可してください。");

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this package through a "package:" URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }
}
