/*
 * Checks NativeLauncher, OfficialTwitterLaunch and RootDetect against a package manager that the
 * test fills in. install registers a launcher activity for a package, after which IsApplication
 * answers true for it. The static Request calls start intents that show up on the shadow of the
 * activity built in start, and the tests read them back from its queue of started activities. A
 * launch needs an installed package and a non-empty URI. A share needs the app and some text or
 * image, and its intent is wrapped in a chooser.
 */
package jp.jalrito.mikoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

/** NativeLauncher, OfficialTwitterLaunch and RootDetect: what the game asks about other installed apps. */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {
    /**
     * Request and IsApplication are not passed this activity, yet the intents they start appear on
     * its shadow.
     */
    private MikotoActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MikotoActivity.class).setup().get();
    }

    /** Installs an app with a launcher entry. */
    private void install(String packageName) {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // Registers the component, then gives it the MAIN action with the LAUNCHER category, the
        // filter a query for app entry points matches.
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    /** The share intent inside the chooser the last request started. */
    private Intent sharedIntent() {
        // getNextStartedActivity takes the oldest started intent off the queue, so each call of
        // sharedIntent consumes one request.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent as its EXTRA_INTENT extra.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void nativeLauncherOpensAUriInAnInstalledApp() {
        assertFalse(NativeLauncher.IsApplication(null));
        assertFalse(NativeLauncher.IsApplication("com.example.maps"));
        install("com.example.maps");
        assertTrue(NativeLauncher.IsApplication("com.example.maps"));

        // An empty URI is refused even for an installed package.
        assertFalse(NativeLauncher.Request("com.example.maps", ""));
        assertTrue(NativeLauncher.Request("com.example.maps", "geo:35.68,139.76"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("geo:35.68,139.76"), view.getData());
        assertEquals("com.example.maps", view.getPackage());

        // as on a device, where no installed app opening the URI means ActivityNotFoundException
        shadowOf(activity.getApplication()).checkActivities(true);
        // With activity checks on, starting an intent for a package that has no activity fails,
        // and Request turns that into false.
        assertFalse(NativeLauncher.Request("com.example.missing", "geo:35.68,139.76"));
    }

    @Test
    public void twitterShareNeedsTheAppAndSomethingToPost() {
        assertFalse(OfficialTwitterLaunch.IsApplication());
        // Without the app installed, Request fails even when there is text to post.
        assertFalse(OfficialTwitterLaunch.Request("hello", null));
        install("com.twitter.android");
        assertTrue(OfficialTwitterLaunch.IsApplication());

        // Null text with an empty image path counts as nothing to post, so no activity is started
        // at all.
        assertFalse(OfficialTwitterLaunch.Request(null, ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void twitterSharePostsTextAsPlainTextAndAnImageAsPng() throws Exception {
        install("com.twitter.android");
        assertTrue(OfficialTwitterLaunch.Request("hello", null));
        Intent text = sharedIntent();
        assertEquals("text/plain", text.getType());
        assertEquals("com.twitter.android", text.getPackage());
        assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));

        // The image is created under filesDir so that its shared URI can be checked against the
        // provider path files/shot.png.
        File image = new File(activity.getFilesDir(), "shot.png");
        assertTrue(image.createNewFile());
        // With an image path the share switches from text/plain to image/png and still carries the
        // text.
        assertTrue(OfficialTwitterLaunch.Request("hello", image.getPath()));
        Intent png = sharedIntent();
        assertEquals("image/png", png.getType());
        assertEquals("hello", png.getStringExtra(Intent.EXTRA_TEXT));
        // The image goes out as a content URI of the app's file provider, whose files segment maps
        // to filesDir, not as the file path.
        assertEquals(Uri.parse("content://com.valvirio.android_googleplay.RSRS.fileprovider/files/shot.png"),
                png.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void rootDetectSeesTestKeysOrARootApp() {
        // Either sign is enough: test-keys build tags alone, or release-keys with a
        // root-management package installed.
        ShadowBuild.setTags("test-keys");
        assertTrue(RootDetect.isGlowingRed());

        ShadowBuild.setTags("release-keys");
        install("eu.chainfire.supersu");
        assertTrue(RootDetect.isGlowingRed());
    }
}
