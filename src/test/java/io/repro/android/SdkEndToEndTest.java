/*
 * End-to-end tests: each resets the SDK and starts a Backend, drives Repro setup, activities and
 * the public tracking calls through SdkTestSupport, then checks the requests the Backend logged
 * per Endpoint, the session directory, the pending upload directory and the Session state. The
 * cases cover session start and stop, a refused token and a Basic-auth retry after a server error,
 * custom events in deflated chunks, chunk status handling, push taps, the opt-in default and
 * opting out and in. Uploads run on SDK threads, so checks poll with timeouts. Several tests wait
 * for the pending directory to empty before ending so nothing is left in flight.
 */
package io.repro.android;

import static io.repro.android.SdkTestSupport.TOKEN;
import static io.repro.android.SdkTestSupport.await;
import static io.repro.android.SdkTestSupport.awaitState;
import static io.repro.android.SdkTestSupport.event;
import static io.repro.android.SdkTestSupport.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import backend.Backend;
import backend.Backend.Endpoint;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import storage.EventFiles;

/** The SDK's work from Repro.setup and an activity, against the backend stand-in (no in-app messages here). */
@RunWith(RobolectricTestRunner.class)
public class SdkEndToEndTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        backend = SdkTestSupport.startBackend();
        backend.messagesFile = null;
    }

    @After
    public void tearDown() {
        backend.close();
    }

    @Test
    public void aResumedActivityStartsASessionThatEndsWithItsStop() throws Exception {
        ActivityController<Activity> activity = SdkTestSupport.startSession();
        File dir = SdkTestSupport.sessionDir();
        // Both files exist once the session is active, written from the config response.
        assertTrue(new File(dir, "context.json").isFile() && new File(dir, "responded_at.json").isFile());
        // The token goes in the config body and in the message list query.
        assertEquals(TOKEN, backend.received(Endpoint.CONFIG).get(0).body.getString("token"));
        assertEquals(TOKEN, backend.received(Endpoint.MESSAGE_LIST).get(0).query.get("token"));

        SdkTestSupport.stopActivity(activity);
        awaitState(Session.SessionState.INACTIVE);
        // The closing event goes in the chunk uploader's next chunk, or waits in the directory for recovery when the
        // uploader had no files left and stopped.
        assertTrue(await(() -> holds(dir, "move_to_background")
                || event(backend.received(Endpoint.EVENT_CHUNKS), "___repro___move_to_background") != null, 5000));
        // Stopping the activity uploads a log carrying the SDK token header and the foreground
        // event.
        List<Backend.Received> logs = backend.await(Endpoint.LOGS, 1, 5000);
        assertEquals(TOKEN, logs.get(0).header("X-Repro-SDK-Token"));
        assertNotNull(event(logs, "___repro___move_to_foreground"));
    }

    @Test
    public void aWrongTokenGetsNoSessionAndAServerErrorIsRetriedWithBasicAuth() throws Exception {
        // A 401 for the config leaves the session inactive, writes no session directory and skips
        // the message list request.
        SdkTestSupport.setup("wrong-token");
        assertEquals(401, backend.await(Endpoint.CONFIG, 1, 5000).get(0).status);
        awaitState(Session.SessionState.INACTIVE);
        assertNull(SdkTestSupport.sessionDir());
        assertEquals(0, backend.received(Endpoint.MESSAGE_LIST).size());

        // The Backend only accepts credentials matching this user and password; the password's "?"
        // is sent as is.
        ConfigManager.urls.setUser("game");
        ConfigManager.urls.setPassword("secret?"); // "...XQ/" in standard Base64
        backend.basicAuth = "game:secret?";
        // The next config is answered 500 and must be retried, the retry succeeding.
        backend.answerNext(Endpoint.CONFIG, 500, null);
        Repro.setToken(TOKEN);
        awaitState(Session.SessionState.ACTIVE);
        // Nothing is left in flight for the next test.
        assertTrue(await(() -> ReproUtils.getPendingUploadDir().list().length == 0, 5000));
        List<Backend.Received> configs = backend.received(Endpoint.CONFIG);
        // Three configs: the refused token, the 500 and the 200.
        assertEquals(3, configs.size());
        assertEquals(500, configs.get(1).status);
        assertEquals(200, configs.get(2).status);
        assertEquals("game:secret?", configs.get(2).basicAuth());
    }

    @Test
    public void customEventsGoDeflatedInAChunkAndAnInvalidNameIsRefused() throws Exception {
        // The Backend's config response carries this upload interval.
        backend.insight.put("data_upload_interval", 300);
        SdkTestSupport.startSession();
        Map<String, Object> properties = new HashMap<>();
        properties.put("stage", 3);
        properties.put("mode", "hard");
        // A blank name and one with the ___repro___ prefix are refused; " opened " is sent trimmed
        // as "opened", giving three custom events in all.
        EventTracker.trackCustomEvent("  ");
        EventTracker.trackCustomEvent("___repro___cleared");
        EventTracker.trackCustomEvent(" opened ");
        EventTracker.trackCustomEventWithProperties("cleared", properties);
        EventTracker.trackCustomEventWithJson("bought", new JSONObject().put("item", "sword").put("price", 120.5));
        assertTrue(await(() -> event(backend.received(Endpoint.EVENT_CHUNKS), "bought") != null, 5000));

        List<Backend.Received> chunks = backend.received(Endpoint.EVENT_CHUNKS);
        assertEquals(3, ofType(chunks, "custom").size());
        assertNotNull(event(chunks, "opened"));
        JSONObject cleared = event(chunks, "cleared").getJSONObject("properties");
        assertEquals(3, cleared.getInt("stage"));
        assertEquals("hard", cleared.getString("mode"));
        // A delta of 0 is exact here because 120.5 is exactly representable as a double.
        assertEquals(120.5, event(chunks, "bought").getJSONObject("properties").getDouble("price"), 0);
        // Every chunk is deflated and carries the SDK token header.
        for (Backend.Received chunk : chunks) {
            assertEquals("deflate", chunk.header("Content-Encoding"));
            assertEquals(TOKEN, chunk.header("X-Repro-SDK-Token"));
        }
    }

    @Test
    public void aRejectedChunkIsDroppedARetryableOneKeptAndTheClosingOneRemovesTheSession() throws Exception {
        // Compression is turned off, so the rejected chunk below has no Content-Encoding.
        backend.insight.put("data_upload_interval", 1000).put("allow_data_compression", false);
        ActivityController<Activity> activity = SdkTestSupport.startSession();
        File dir = SdkTestSupport.sessionDir();
        EventTracker.trackCustomEvent("dropped");
        // The next chunk gets 400; its file must still be removed from the session directory.
        backend.answerNext(Endpoint.EVENT_CHUNKS, 400, "{}");
        assertTrue(await(() -> rejected() >= 0 && EventFiles.list(dir).length == 0, 5000));
        // Taken after the wait, when some chunk has been answered 400.
        int rejected = rejected();
        Backend.Received rejectedChunk = backend.received(Endpoint.EVENT_CHUNKS).get(rejected);
        assertNotNull(event(List.of(rejectedChunk), "dropped"));
        assertNull(rejectedChunk.header("Content-Encoding"));

        // An event just before the stop keeps the uploader going when the closing event comes.
        backend.answerNext(Endpoint.EVENT_CHUNKS, 429, null);
        backend.answerNext(Endpoint.EVENT_CHUNKS, 500, null);
        EventTracker.trackCustomEvent("kept");
        SdkTestSupport.stopActivity(activity);
        // The session directory goes only once the closing chunk succeeds.
        assertTrue(await(() -> !dir.exists(), 6000));
        List<Backend.Received> chunks = backend.received(Endpoint.EVENT_CHUNKS);
        // Only the chunks after the rejected one are checked.
        chunks = chunks.subList(rejected + 1, chunks.size());
        assertEquals(429, chunks.get(0).status);
        assertEquals(500, chunks.get(1).status);
        Backend.Received closing = chunks.get(chunks.size() - 1);
        assertEquals(200, closing.status);
        assertNotNull(event(List.of(closing), "___repro___move_to_background"));
        for (Backend.Received chunk : chunks) {
            assertNotNull(event(List.of(chunk), "kept"));
        }
        // The event in the 400 chunk is never sent again.
        assertNull(event(chunks, "dropped"));
    }

    @Test
    public void aTapIsSentAtOnceWhileActiveAndOneStoredWhileInactiveWithItsTapTimeAtTheNextSession() throws Exception {
        backend.insight.put("data_upload_interval", 300);
        Application application = RuntimeEnvironment.getApplication();
        // A tap while no session runs is stored and sent with the next session, timed at the tap.
        PushNotificationTracker.trackNotification(application, "stored-tap");
        SdkTestSupport.startSession();
        PushNotificationTracker.trackNotification(application, "live-tap");
        // A second tap with the same value; only two opens arrive in total, so one live tap is
        // sent.
        PushNotificationTracker.trackNotification(application, "live-tap");
        assertTrue(await(() -> ofType(backend.received(Endpoint.EVENT_CHUNKS), "open_push_notification").size() == 2,
                5000));
        // Gives any further tap event time to arrive before the count is checked again.
        Thread.sleep(500);

        List<Backend.Received> chunks = backend.received(Endpoint.EVENT_CHUNKS);
        List<JSONObject> opens = ofType(chunks, "open_push_notification");
        assertEquals(2, opens.size());
        String foreground = event(chunks, "___repro___move_to_foreground").getString("tracked_at");
        for (JSONObject open : opens) {
            // The stored tap must be timed before the foreground event, the live one after it.
            boolean stored = open.getJSONObject("properties").getString("repro").equals("stored-tap");
            // ISO times in UTC: their text order is their time order.
            assertEquals(stored, open.getString("tracked_at").compareTo(foreground) < 0);
        }
    }

    @Test
    public void withTheOptInDefaultFalseTheSessionRunsButNothingIsWrittenForUploadOrSent() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Sets the opt-in default in the app's manifest metadata to false.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData.putBoolean("io.repro.android.EndUserOptInDefault", false);
        SdkTestSupport.resetSdk(); // the default is read (once) from here on
        assertFalse(OptInManager.isOptedIn());
        // The session still starts, but nothing is uploaded.
        ActivityController<Activity> activity = SdkTestSupport.startSession();
        File dir = SdkTestSupport.sessionDir();
        EventTracker.trackCustomEvent("hidden");
        SdkTestSupport.stopActivity(activity);
        awaitState(Session.SessionState.INACTIVE);

        // The next start recovers what the last session left.
        Repro.setToken(TOKEN);
        awaitState(Session.SessionState.ACTIVE);
        // The next start removes the directory without sending its events.
        assertTrue(await(() -> !dir.exists(), 5000));
        assertEquals(0, ReproUtils.getPendingUploadDir().list().length);
        assertEquals(0, backend.received(Endpoint.EVENT_CHUNKS).size());
        assertEquals(0, backend.received(Endpoint.LOGS).size());
    }

    /** Repro.setUserID. */
    @Test
    public void theUserIdSetThroughReproGoesWithTheNextSessionsConfig() throws Exception {
        ActivityController<Activity> activity = SdkTestSupport.startSession();
        // Sent trimmed, as "player-42", in the next session's config; the first config has an
        // empty annotation.
        Repro.setUserID(" player-42 ");
        SdkTestSupport.stopActivity(activity);
        awaitState(Session.SessionState.INACTIVE);
        // Waits for the session's log upload so the stop has finished before the new start.
        backend.await(Endpoint.LOGS, 1, 5000);

        Repro.setToken(TOKEN);
        awaitState(Session.SessionState.ACTIVE);
        // Nothing is left in flight for the next test.
        assertTrue(await(() -> ReproUtils.getPendingUploadDir().list().length == 0, 5000));
        List<Backend.Received> configs = backend.received(Endpoint.CONFIG);
        assertEquals("", configs.get(0).body.getString("user_annotation"));
        assertEquals("player-42", configs.get(configs.size() - 1).body.getString("user_annotation"));
    }

    /** Repro.setOptedIn. */
    @Test
    public void optingOutThroughReproStopsUploadsTheChoiceIsKeptAndOptingInUploadsAgain() throws Exception {
        backend.insight.put("data_upload_interval", 300);
        ActivityController<Activity> activity = SdkTestSupport.startSession();
        File dir = SdkTestSupport.sessionDir();
        // Opting out removes the session directory at once.
        Repro.setOptedIn(false);
        assertFalse(dir.exists());
        EventTracker.trackCustomEvent("hidden");
        SdkTestSupport.stopActivity(activity);
        awaitState(Session.SessionState.INACTIVE);

        // After the reset the stored choice is read again and is still false.
        SdkTestSupport.resetSdk(); // the choice is read again from where it was stored
        assertFalse(OptInManager.isOptedIn());
        // Opting in starts a session without a new token.
        Repro.setOptedIn(true);
        awaitState(Session.SessionState.ACTIVE);
        EventTracker.trackCustomEvent("shown");
        assertTrue(await(() -> event(backend.received(Endpoint.EVENT_CHUNKS), "shown") != null, 5000));
        assertTrue(await(() -> ReproUtils.getPendingUploadDir().list().length == 0, 5000));
        // The event tracked while opted out is never sent.
        assertNull(event(backend.received(Endpoint.EVENT_CHUNKS), "hidden"));
    }

    /** The index of the event chunk answered 400, else -1. */
    private int rejected() {
        // Searched in the order the Backend received the chunks, which the subList in the chunk
        // test relies on.
        List<Backend.Received> chunks = backend.received(Endpoint.EVENT_CHUNKS);
        for (int i = 0; i < chunks.size(); i++) {
            if (chunks.get(i).status == 400) {
                return i;
            }
        }
        return -1;
    }

    private static List<JSONObject> ofType(List<Backend.Received> requests, String type) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : events(requests)) {
            // optString gives "" for a missing type, so such an event never matches.
            if (event.optString("type").equals(type)) {
                found.add(event);
            }
        }
        return found;
    }

    /** Whether an event file of that type is in the directory. */
    private static boolean holds(File dir, String type) {
        // A missing directory counts as empty, so no event is found once the session is removed.
        File[] files = dir.isDirectory() ? EventFiles.list(dir) : new File[0];
        for (File file : files) {
            try {
                // A plain text match on the compact JSON form, with no spaces around the colon.
                if (new String(Files.readAllBytes(file.toPath())).contains("\"type\":\"" + type + "\"")) {
                    return true;
                }
            } catch (IOException e) {
                // sent and removed meanwhile
            }
        }
        return false;
    }
}
