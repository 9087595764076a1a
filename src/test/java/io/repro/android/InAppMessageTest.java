package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import backend.Backend;
import io.repro.android.message.MessageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The taps and links of a shown HTML message, and the profile its page reads. */
@RunWith(RobolectricTestRunner.class)
public class InAppMessageTest {
    /**
     * Taken from getInstance() and shared by all tests here, so setUp and tearDown reset it around
     * each test.
     */
    private final MessageManager manager = MessageManager.getInstance();
    /**
     * A Robolectric activity taken through setup() before each test, so it is resumed and can host
     * the message dialog.
     */
    private Activity activity;
    /**
     * These three are filled by show(): the latest dialog, the WebView that is the first child of
     * its content view, and the WebViewClient installed on it, through which each tap is played.
     */
    private Dialog dialog;
    private WebView webView;
    private WebViewClient client;

    /**
     * Supplies recordedEvents(), which the tests read to see what a tap tracked, and setStatic(),
     * used to force the session state.
     */
    @Rule
    public final SdkState sdk = new SdkState();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.setEnabled(true);
        manager.clear();
        // Any message request the manager makes goes to a loopback address.
        manager.setBaseUrl("http://127.0.0.1:1/v1/internal/native/message");
    }

    @After
    public void tearDown() {
        // Stopping and clearing here leaves the next test's setUp the same empty manager.
        manager.stop();
        manager.clear();
    }

    private void show(String id) throws Exception {
        // Replaces the list with one message whose variant group is "group-" plus its id, e.g.
        // "m2" in group "group-m2"; a later call discards the earlier message.
        manager.setMessages(new JSONArray().put(new JSONObject().put("id", id).put("variant_group_id", "group-" + id)));
        manager.showMessage(activity, manager.firstNotShown());
        // The dialog is shown through the main looper, so it must be idled before ShadowDialog can
        // return it.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        client = shadowOf(webView).getWebViewClient();
        // Cleared last so the events a test checks come only from its own taps.
        EventTracker.clearTemporaryEvents();
    }

    /** A navigation as the WebView reports it from API 24 on. */
    private boolean open(String url) {
        final Uri uri = Uri.parse(url);
        // The request is a main-frame GET with a user gesture and no redirect; a true result means
        // the client handled the URL itself instead of letting the WebView load it.
        return client.shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /**
     * Takes alternating keys and values; an odd count throws at keysAndValues[i + 1] and a
     * non-String key fails the cast.
     */
    private static String cta(Object... keysAndValues) throws Exception {
        JSONObject data = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return "repro://clickCta?data=" + Uri.encode(data.toString());
    }

    @Test
    public void closeDialogClosesTheMessageAndLaterTapsDoNothing() throws Exception {
        show("m1");
        assertTrue(dialog.isShowing());

        // A true result shows the client consumed the closeDialog URL instead of loading it.
        assertTrue(open("repro://closeDialog"));
        assertFalse(dialog.isShowing());
        // The result is not checked; only the absence of any event matters once the message is
        // gone.
        open(cta("ctaNumber", 1));
        assertTrue(SdkState.recordedEvents().isEmpty());
    }

    @Test
    public void ctaOneAndTwoTrackTheirButtonIndexWithTheMessageAndClose() throws Exception {
        // Each round shows a new message, so the second round's click must carry m2 and group-m2,
        // not the first round's values.
        for (int number = 1; number <= 2; number++) {
            show("m" + number);
            assertTrue(open(cta("ctaNumber", number)));

            assertFalse(dialog.isShowing());
            List<JSONObject> events = SdkState.recordedEvents();
            // Only the click is recorded; the dialog close adds no event.
            assertEquals(1, events.size());
            JSONObject click = events.get(0);
            assertEquals("___repro___click_in_app_message_button", click.getString("name"));
            // ctaNumber counts from 1 and cta_index from 0: ctaNumber 2 gives cta_index 1.
            assertEquals(number - 1, click.getJSONObject("properties").getInt("cta_index"));
            assertEquals("m" + number, click.getJSONObject("extras").getString("id"));
            assertEquals("group-m" + number, click.getJSONObject("extras").getString("variant_group_id"));
        }
    }

    @Test
    public void aBadCtaNumberClosesUntrackedAndUnreadableDataLeavesTheMessageOpen() throws Exception {
        show("m1");
        // Data that is not JSON is ignored and the message stays open.
        open("repro://clickCta?data=not-json");
        assertTrue(dialog.isShowing());

        // A ctaNumber outside 1 and 2 still closes the message but tracks nothing.
        open(cta("ctaNumber", 3));
        assertFalse(dialog.isShowing());
        assertTrue(SdkState.recordedEvents().isEmpty());
    }

    @Test
    public void aValidSilverEggPayloadIsForwardedForTheMessage() throws Exception {
        // The forwarder URL is static configuration, so it is saved here and restored in finally.
        String savedUrl = ConfigManager.urls.getHtmlMessageForwarderApiUrl();
        // Port 0 lets the server take a free port, which port() then reports for the forwarder
        // URL.
        try (Backend backend = new Backend(0, "token-se", null)) {
            ConfigManager.urls.setHtmlMessageForwarderApiUrl(
                    "http://127.0.0.1:" + backend.port() + Backend.Endpoint.FORWARDER.path);
            ConfigManager.setToken("token-se");
            show("m1");
            // The first payload has an empty cref; only one forwarder request is expected below,
            // and it belongs to m2, so this one is never forwarded, though its message still
            // closes.
            open(cta("silverEggProd", "item-0", "silverEggCref", ""));
            assertFalse(dialog.isShowing());
            show("m2");
            open(cta("silverEggProd", "item-9", "silverEggCref", "cref-3"));
            assertFalse(dialog.isShowing());

            // Waits up to 5000 ms for a forwarder request; the size check then confirms the first
            // payload added none.
            List<Backend.Received> received = backend.await(Backend.Endpoint.FORWARDER, 1, 5000);
            assertEquals(1, received.size());
            Map<String, String> query = received.get(0).query;
            assertEquals(200, received.get(0).status);
            assertEquals("item-9", query.get("service_params[product_id]"));
            assertEquals("cref-3", query.get("service_params[silver_egg_request_id]"));
            // encoded_id carries the id of the message whose button was tapped.
            assertEquals("m2", query.get("encoded_id"));
            assertEquals("silver_egg", query.get("service_name"));
            // Forwarding is the tap's only result: no click event is recorded for it.
            assertTrue(SdkState.recordedEvents().isEmpty());
        } finally {
            ConfigManager.urls.setHtmlMessageForwarderApiUrl(savedUrl);
        }
    }

    @Test
    public void otherHostsDoNothingAndLinksGoToTheUrlFilterOrAViewIntent() throws Exception {
        final List<Uri> opened = new ArrayList<>();
        OpenUrlFilter.getInstance().addUrlPattern("^rsrs://");
        OpenUrlFilter.getInstance().setOpenUrlCallback(opened::add);
        show("m1");

        // An unknown repro host is still consumed, with no other effect.
        assertTrue(open("repro://unknownHost"));
        assertTrue(open("rsrs://stage/3"));
        assertEquals(List.of(Uri.parse("rsrs://stage/3")), opened);
        // A filtered link goes only to the callback and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A web URL that does not match the filter is opened with an ACTION_VIEW intent on the
        // message's activity.
        assertTrue(open("https://news.example/"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://news.example/"), view.getData());
        // Neither kind of link closes the message; only closeDialog does.
        assertTrue(dialog.isShowing());

        open("repro://closeDialog");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void thePageProfileCarriesTimeZoneAndLocaleAsDeviceInfo() throws Exception {
        // Default zone, locale and profile are process-wide, so they are saved and restored in
        // finally.
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        SessionProfile saved = Session.getProfile();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            Locale.setDefault(Locale.JAPAN);
            // prepare() is called before the profile is installed, so its JSON carries the time
            // zone key checked below.
            SessionProfile profile = new SessionProfile("player-1");
            profile.prepare();
            Session.setProfile(profile);

            // getValues() returns JSON text with device info, user profile and a recommendations
            // section built from the JSON the bridge was given.
            JSONObject values = new JSONObject(new UserProfileBuilder.ProfileBridge("{\"items\":[\"a\"]}").getValues());
            JSONObject device = values.getJSONObject("__repro_device_info");
            assertEquals("Asia/Tokyo", device.getString("timezone"));
            // Locale.JAPAN is written through its toString form, "ja_JP".
            assertEquals("ja_JP", device.getString("locale"));
            JSONObject userProfile = values.getJSONObject("__repro_user_profile");
            // The profile JSON holds the time zone (checked next), yet the page's user profile
            // section has neither time zone nor locale; they reach the page only as device info.
            assertFalse(userProfile.has("___repro___time_zone") || userProfile.has("___repro___locale"));
            assertTrue(profile.toJson().has("___repro___time_zone"));
            assertEquals("a", values.getJSONObject("__silver_egg_recommendations").getJSONArray("items").get(0));
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
            Session.setProfile(saved);
        }
    }

    @Test
    public void aStopThatDropsTheQueuedRefetchLetsTheNextSessionRefetch() throws Exception {
        MessageListFetcher fetcher = MessageListFetcher.getInstance();
        // The earlier loop is stopped before configure so only this test's fetches run.
        fetcher.stop(); // ends a loop an earlier session left, as the pause does
        fetcher.configure("http://127.0.0.1:1/", 100, "device-1", false);
        CountDownLatch fetching = new CountDownLatch(1);
        // The callback signals that a fetch is running, then holds it for 1500 ms so the stop
        // below returns while it is still running.
        fetcher.fetchOnce("a", (messages, id) -> {
            fetching.countDown();
            try {
                Thread.sleep(1500); // a fetch that outlasts stop's wait
            } catch (InterruptedException e) {
                // stop gave up waiting
            }
        });
        // Starts a periodic fetch while the one-off fetch is still running, giving stop a queued
        // refetch to drop.
        fetcher.startPeriodicFetch("a", (messages, id) -> { });
        fetching.await();
        // This stop comes during the slow fetch, after fetching.await() has seen it begin.
        fetcher.stop();

        // Forces the session state to ACTIVE through reflection, as the next session would leave
        // it.
        SdkState.setStatic(Session.class, "state", Session.SessionState.ACTIVE);
        CountDownLatch refetched = new CountDownLatch(1);
        fetcher.configure("http://127.0.0.1:1/", 100, "device-1", false);
        fetcher.startPeriodicFetch("b", (messages, id) -> refetched.countDown());
        // The new periodic fetch must call back within 5 s, showing the earlier stop did not leave
        // the fetcher unable to refetch.
        assertTrue(refetched.await(5, TimeUnit.SECONDS));
        // Stopped so no fetch loop outlives the test.
        fetcher.stop();
    }
}
