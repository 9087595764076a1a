/*
 * Robolectric tests that run the SDK against a local Backend. Once a session is active, the first
 * in-app message shows in a dialog whose WebView loads it by URL with the token. A tap is
 * simulated by fetching that URL's HTML, finding a link and handing it to the WebViewClient. The
 * tests check that filtered app links reach the open-url callback and that the service link sends
 * a forwarder request and closes the dialog. They also check that a CTA tap is tracked once and
 * that a refetched list supplies the next message. Events are read back from the session's event
 * files.
 */
package io.repro.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import backend.Backend;
import backend.Backend.Endpoint;
import inapp.InAppMessageSource;
import io.repro.android.message.MessageManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** In-app messages shown in their WebView dialog, driven by the repro: and app links their HTML holds. */
@RunWith(RobolectricTestRunner.class)
public class InAppMessageSessionTest {
    private Backend backend;
    private final List<Uri> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The SDK is reset before the backend starts, so the new session talks to this test's
        // backend.
        SdkTestSupport.resetSdk();
        MessageManager.getInstance().clear(); // no message shown yet, as in a new process
        backend = SdkTestSupport.startBackend();
        backend.insight.put("data_upload_interval", 60000); // keeps the event files in the session directory
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo
                .metaData.putString("io.repro.android.OpenUrlFilterRegExList", "^rsrs://shop");
        // Collects every URL the callback receives.
        OpenUrlFilter.getInstance().setOpenUrlCallback(opened::add);
    }

    @After
    public void tearDown() {
        backend.close();
    }

    @Test
    public void theFirstMessageShowsAtSessionStartAndItsLinksAct() throws Exception {
        startSession();
        Dialog dialog = shown("101");
        // The token set in startSession appears as a query parameter of the loaded message URL.
        assertEquals(SdkTestSupport.TOKEN, Uri.parse(loadedUrl(dialog)).getQueryParameter("token"));
        assertEquals("101", events("___repro___show_in_app_message").get(0).getJSONObject("extras").getString("id"));

        // The link matches the filter, so it is handled, passed to the callback, and the dialog
        // stays open.
        assertTrue(tap(dialog, "rsrs:"));
        assertEquals(List.of(Uri.parse("rsrs://shop?item=7")), opened);
        assertTrue(dialog.isShowing());

        assertTrue(tap(dialog, "silverEgg"));
        // Waits up to 5 s for one forwarder request. Its query carries the message id as
        // encoded_id and the link's service parameters.
        Backend.Received put = backend.await(Endpoint.FORWARDER, 1, 5000).get(0);
        assertEquals(200, put.status);
        assertEquals("101", put.query.get("encoded_id"));
        assertEquals("silver_egg", put.query.get("service_name"));
        assertEquals("item-7", put.query.get("service_params[product_id]"));
        assertEquals("request-7", put.query.get("service_params[silver_egg_request_id]"));
        // The service link closes the dialog once its request is sent.
        assertFalse(dialog.isShowing());

        // A message acts once: a later CTA tap is not tracked.
        tap(dialog, "ctaNumber%22%3A1");
        // No click event was written for that tap.
        assertTrue(events("___repro___click_in_app_message_button").isEmpty());
    }

    @Test
    public void aCtaTapIsTrackedAndARefetchedListReplacesTheMessages() throws Exception {
        // A short refetch interval, so the list is fetched again within the test's waits.
        backend.insight.put("in_app_message_refetch_interval", 300);
        startSession();
        shown("101");
        // Showing the next queued message replaces 101 with 102.
        ActivityMediator.showInAppMessage(InAppMessageSource.next());
        Dialog dialog = shown("102");
        assertTrue(tap(dialog, "ctaNumber%22%3A1"));
        assertFalse(dialog.isShowing());
        JSONObject click = events("___repro___click_in_app_message_button").get(0);
        // The link's ctaNumber 1 is tracked as cta_index 0.
        assertEquals(0, click.getJSONObject("properties").getInt("cta_index"));
        assertEquals("102", click.getJSONObject("extras").getString("id"));

        Path list = Files.createTempFile("in_app_messages", ".json");
        Files.writeString(list, "{\"in_app_messages\": [{\"id\": \"103\", \"variant_group_id\": \"13\","
                + " \"html\": \"<a href=\\\"repro://closeDialog\\\">Close</a>\"}]}");
        // The backend now serves a one-message list whose only link closes the dialog.
        backend.messagesFile = list;
        // Waits until the refetch has queued a message.
        assertTrue(SdkTestSupport.await(() -> InAppMessageSource.next() != null, 5000));
        ActivityMediator.showInAppMessage(InAppMessageSource.next());
        dialog = shown("103");
        assertTrue(tap(dialog, "closeDialog"));
        assertFalse(dialog.isShowing());
        Files.delete(list);
    }

    /** A session started with a resumed activity: setup without a token, the activity, then the token. */
    private static void startSession() throws Exception {
        SdkTestSupport.setup("");
        SdkTestSupport.resumeActivity();
        Repro.setToken(SdkTestSupport.TOKEN);
        // Returns only once the session is active.
        SdkTestSupport.awaitState(Session.SessionState.ACTIVE);
    }

    /** Waits for the message's dialog to show the message loaded from its URL. */
    private static Dialog shown(String id) throws Exception {
        assertTrue("message " + id + " not shown", SdkTestSupport.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The trailing "?" makes the id match exactly: looking for 10 does not match
            // /message/101?.
            return dialog != null && dialog.isShowing() && loadedUrl(dialog).contains("/message/" + id + "?");
        }, 5000));
        return ShadowDialog.getLatestDialog();
    }

    private static WebView webView(Dialog dialog) {
        // The WebView is the first child of the dialog's content view.
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String loadedUrl(Dialog dialog) {
        return shadowOf(webView(dialog)).getLastLoadedUrl();
    }

    /** Loads the message's HTML as the WebView would and follows its first link holding part. */
    private static boolean tap(Dialog dialog, String part) throws Exception {
        // Fetches the same URL the WebView loaded, from the backend.
        String html = new String(new URL(loadedUrl(dialog)).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // Finds the first href containing part, matched literally; group 1 is the link itself.
        Matcher link = Pattern.compile("href=\"([^\"]*" + Pattern.quote(part) + "[^\"]*)\"").matcher(html);
        assertTrue(part, link.find());
        // A proxy request that only answers getUrl, which is all the client reads here.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(link.group(1)) : null);
        WebView webView = webView(dialog);
        // true means the client handled the link itself.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    /** The session's tracked events of that name, from its event files. */
    private static List<JSONObject> events(String name) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Only files named event_ are read; each is kept when its name field matches.
        for (File file : Session.getSessionDir().listFiles((dir, file) -> file.startsWith("event_"))) {
            JSONObject event = new JSONObject(Files.readString(file.toPath()));
            if (name.equals(event.getString("name"))) {
                events.add(event);
            }
        }
        return events;
    }
}
