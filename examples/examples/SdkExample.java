/*
 * Runs the SDK against a local backend and prints every request that backend received. The backend
 * is opened in try-with-resources so it is closed even if a wait fails. After setup and a resumed
 * activity, the test waits for a session directory, because events are written as files there. It
 * then tracks two custom events and stops the activity. It waits until a logs request and an event
 * chunk holding the later event have arrived, then prints each request grouped by endpoint.
 */
package examples;

import android.app.Activity;

import backend.Backend;

import io.repro.android.EventTracker;
import io.repro.android.SdkTestSupport;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the backend stand-in and the SDK, drives an activity, tracks two events and prints what the backend got. */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void run() throws Exception {
        try (Backend backend = SdkTestSupport.startBackend()) {
            // Sets data_upload_interval to 1000 in the backend's insight map before the SDK is set
            // up.
            backend.insight.put("data_upload_interval", 1000);
            SdkTestSupport.setup(SdkTestSupport.TOKEN);
            ActivityController<Activity> activity = SdkTestSupport.resumeActivity();
            System.out.println("Repro.setup(application, \"" + SdkTestSupport.TOKEN + "\"); activity resumed");
            // Polls the condition for up to 5000 ms. Without a session directory,
            // EventStore.writeEvent refuses to write an event, so tracking has to wait for it.
            SdkTestSupport.await(() -> SdkTestSupport.sessionDir() != null, 5000);

            Map<String, Object> cleared = new HashMap<>();
            cleared.put("stage", 3);
            cleared.put("score", 12800);
            EventTracker.trackCustomEventWithProperties("stage_cleared", cleared);
            Map<String, Object> bought = new HashMap<>();
            bought.put("item", "sword");
            bought.put("price", 120.5);
            EventTracker.trackCustomEventWithProperties("item_bought", bought);
            System.out.println("tracked stage_cleared " + new JSONObject(cleared) + ", item_bought " + new JSONObject(bought));

            SdkTestSupport.stopActivity(activity);
            System.out.println("activity stopped");
            // Waits up to 10 s for at least one logs request and for an event chunk that contains
            // item_bought, the second of the two events tracked.
            SdkTestSupport.await(() -> backend.received(Backend.Endpoint.LOGS).size() > 0
                    && SdkTestSupport.event(backend.received(Backend.Endpoint.EVENT_CHUNKS), "item_bought") != null, 10000);

            System.out.println("The backend received:");
            for (Backend.Endpoint endpoint : Backend.Endpoint.values()) {
                for (Backend.Received request : backend.received(endpoint)) {
                    String encoding = request.header("Content-Encoding");
                    System.out.println("  " + request.method + " " + request.path + (encoding == null ? "" : " (" + encoding
                            + ")") + " -> " + request.status);
                    // events is null when a request has no body or no "events" array.
                    JSONArray events = request.body == null ? null : request.body.optJSONArray("events");
                    // The endpoint test comes first in the condition, so requests to other
                    // endpoints never reach events.length().
                    for (int i = 0; endpoint == Backend.Endpoint.EVENT_CHUNKS && i < events.length(); i++) {
                        JSONObject event = events.getJSONObject(i);
                        System.out.println("      " + event.getString("tracked_at") + " " + event.getString("name") + " "
                                + event.optJSONObject("properties"));
                    }
                    if (endpoint == Backend.Endpoint.LOGS) {
                        System.out.println("      SDK log: " + events.length() + " events, "
                                + request.body.getJSONArray("logs").length() + " log lines");
                    }
                }
            }
        }
    }
}
