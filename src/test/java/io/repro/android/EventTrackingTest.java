/*
 * Robolectric tests of EventTracker's filtering and storage. Events are kept in
 * SdkState.recordedEvents while there is no session directory, and are written there as files once
 * one is set. EventFiles.list and EventChunk then read those files back as one upload. The tests
 * also cover TimestampConverter and push taps stored while inactive.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import io.repro.android.tracking.DoubleProperty;
import io.repro.android.tracking.StringProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storage.EventFiles;
import upload.EventChunk;

/** Which events are recorded, how they are kept in the session directory and read back for upload. */
@RunWith(RobolectricTestRunner.class)
public class EventTrackingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final SdkState sdk = new SdkState();

    /**
     * Names of the in-memory events, in the order they were recorded.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (JSONObject event : SdkState.recordedEvents()) {
            names.add(event.optString("name"));
        }
        return names;
    }

    @Test
    public void customEventNamesAreTrimmedAndEmptyOrReservedNamesDropped() {
        // Null, blank and reserved-prefix names are dropped, and the last name is kept with its
        // spaces trimmed.
        EventTracker.trackCustomEvent(null);
        EventTracker.trackCustomEvent("   ");
        EventTracker.trackCustomEvent("___repro___purchase");
        EventTracker.trackCustomEvent("  clear_stage ");

        assertEquals(Collections.singletonList("clear_stage"), names());
        assertEquals("custom", SdkState.recordedEvents().get(0).optString("type"));

        // a session id but no session directory yet: the flush keeps them for that directory
        ConfigManager.settings.setSessionId("session-1");
        EventTracker.flushTemporaryEvents();
        // The flush keeps them in memory, still only the one event.
        assertEquals(Collections.singletonList("clear_stage"), names());
    }

    @Test
    public void eventsWithEmptyPropertyNamesNonFiniteNumbersOrMissingRequiredPropertiesAreDropped() throws Exception {
        // An empty property key, a NaN value and a purchase with a null currency each drop the
        // whole event.
        EventTracker.trackCustomEventWithProperties("empty_key", Collections.<String, Object>singletonMap("", 1));
        EventTracker.trackCustomEventWithProperties("nan", Collections.<String, Object>singletonMap("rate", Double.NaN));
        EventTracker.trackPurchase(new StringProperty("sku-1"), new DoubleProperty(120.0), new StringProperty(null), null);
        Map<String, Object> properties = new HashMap<>();
        properties.put("stage", 3);
        // A null value is kept as JSON null, as checked below.
        properties.put("friend", null);
        EventTracker.trackCustomEventWithProperties("kept", properties);
        EventTracker.trackPurchase(new StringProperty("sku-1"), new DoubleProperty(120.0), new StringProperty("JPY"), null);

        // Order is kept, and the standard purchase is recorded under its reserved name.
        assertEquals(List.of("kept", "___repro___purchase"), names());
        JSONObject kept = SdkState.recordedEvents().get(0).getJSONObject("properties");
        assertEquals(3, kept.getInt("stage"));
        // isNull is also true for a missing key, so has proves the key is present.
        assertTrue(kept.isNull("friend") && kept.has("friend"));
        JSONObject purchase = SdkState.recordedEvents().get(1);
        assertEquals("standard", purchase.getString("type"));
        assertEquals("JPY", purchase.getJSONObject("properties").getString("currency"));
    }

    @Test
    public void eventsWrittenToTheSessionDirectoryAreReadBackInOrderWithServerTime() throws Exception {
        File sessionDir = folder.newFolder();
        // context.json does not match the event file pattern, while the all-zero name sorts first
        // and holds a tracked_at of "soon" that cannot be converted.
        new File(sessionDir, "context.json").createNewFile();
        ReproUtils.writeJsonFile(new JSONObject().put("name", "broken").put("tracked_at", "soon"),
                new File(sessionDir, "event_0000000000000_000000.json"), false);
        // With a session directory set, events go to files, so nothing is recorded in memory.
        Session.setSessionDir(sessionDir);
        long before = System.currentTimeMillis();
        EventTracker.trackCustomEventWithProperties("first", Collections.<String, Object>singletonMap("n", 1));
        EventTracker.trackCustomEvent("second");
        long after = System.currentTimeMillis();
        assertTrue(SdkState.recordedEvents().isEmpty());

        File[] files = EventFiles.list(sessionDir);
        // Three files: the broken one plus first and second; context.json is left out.
        assertEquals(3, files.length);
        JSONObject context = new JSONObject().put("session_id", "s1");
        // A 90000 ms server offset, applied to each tracked_at.
        EventChunk chunk = new EventChunk(files, context, 90_000L);
        assertTrue(chunk.isValid());
        assertFalse(chunk.hasTriggerId);
        JSONObject json = chunk.toJson();
        assertEquals("s1", json.getJSONObject("context").getString("session_id"));
        JSONArray events = json.getJSONArray("events");
        // The broken event is skipped, leaving the two tracked ones in name order.
        assertEquals(2, events.length());
        assertEquals("first", events.getJSONObject(0).getString("name"));
        assertEquals(1, events.getJSONObject(0).getJSONObject("properties").getInt("n"));
        assertEquals("second", events.getJSONObject(1).getString("name"));
        for (int i = 0; i < 2; i++) {
            long serverTime = ReproUtils.parseIsoDate(events.getJSONObject(i).getString("tracked_at")).getTime();
            // Local times lie between before and after, so the shifted server times must lie 90 s
            // later. Example: before 1000 and after 1005 allow 91000 to 91005.
            assertTrue(serverTime >= before + 90_000L && serverTime <= after + 90_000L);
        }

        EventTracker.trackMoveToBackground();
        // The move-to-background event is written as a file, and reading the directory again marks
        // the chunk as closing the session.
        assertTrue(new EventChunk(EventFiles.list(sessionDir), context, 0).hasTriggerId);
    }

    @Test
    public void timestampsThatAreNoNumbersConvertToNull() {
        assertNull(TimeUtils.TimestampConverter.convert("soon", 0));
        assertNull(TimeUtils.TimestampConverter.convert(null, 0));
        // 1000 ms plus the 500 ms offset is 1.5 s after the epoch.
        assertEquals("1970-01-01T00:00:01.500Z", TimeUtils.TimestampConverter.convert("1000", 500));
    }

    @Test
    public void aTapWhileInactiveIsStoredAndRestoredOnceWithItsTapTime() throws Exception {
        long before = System.currentTimeMillis();
        // Both taps come while no session is active, so they are stored rather than recorded.
        PushNotificationTracker.trackNotification(sdk.app, "push-1");
        PushNotificationTracker.trackNotification(sdk.app, "push-1");
        long tapped = System.currentTimeMillis();
        assertTrue(SdkState.recordedEvents().isEmpty());
        // The pause lets a restore-time timestamp differ from the tap time, which the last check
        // depends on.
        Thread.sleep(20);

        // Two restores and a later tap of the same id still leave a single event.
        PushNotificationTracker.restoreTrackedNotifications();
        PushNotificationTracker.restoreTrackedNotifications();
        PushNotificationTracker.trackNotification(sdk.app, "push-1");

        List<JSONObject> events = SdkState.recordedEvents();
        assertEquals(1, events.size());
        assertEquals("___repro___open_push_notification", events.get(0).getString("name"));
        assertEquals("push-1", events.get(0).getJSONObject("properties").getString("repro"));
        long trackedAt = events.get(0).getLong("tracked_at");
        // tracked_at is the tap time, not the restore time, and is given in milliseconds.
        assertTrue(trackedAt >= before && trackedAt <= tapped);
    }
}
