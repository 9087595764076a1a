/*
 * Builds a session's user profile as a JSON object of typed string entries and hands it to event
 * tracking as one map. The synchronized methods share the instance lock, so finish reads a copy
 * that toJson takes whole, never the live entries object while prepare writes to it.
 */
package io.repro.android;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import io.repro.android.json.JsonCopier;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user profile of a session: entries {key: {"type": ..., "value": ...}}. prepare fills the
 * entries the SDK collects itself, and finish tracks the whole profile.
 */
final class SessionProfile {
    private final String userId;
    private final JSONObject entries = new JSONObject();
    private Date sessionStart;

    SessionProfile(String userId) {
        this.userId = userId;
    }

    /**
     * Trims surrounding white space, e.g. " user-1 " gives "user-1".
     */
    static String sanitizeUserId(String userId) {
        return userId.trim();
    }

    synchronized JSONObject toJson() {
        // A deep copy made through the JSON text, so changes to the returned object never reach
        // entries.
        return JsonCopier.copy(entries);
    }

    synchronized void prepare() {
        // The device default zone ID, such as "Europe/Paris".
        putEntry("___repro___time_zone", TimeZone.getDefault().getID());
        putEntry("___repro___locale", ReproUtils.getLocale());
    }

    /**
     * Not synchronized itself: toJson takes the lock only while copying, and tracking runs outside
     * it.
     */
    void finish() {
        Map<String, Object> properties = new HashMap<>();
        JSONObject json = toJson();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each value stays the nested entry object, so the tracker gets, for example,
            // "___repro___locale" mapped to {"type":"string","value":"en_US"}.
            properties.put(key, json.opt(key));
        }
        EventTracker.trackSetUserProfile(properties, false);
    }

    synchronized void setSessionStart(Date sessionStart) {
        this.sessionStart = sessionStart;
    }

    private void putEntry(String key, String value) {
        try {
            // JSONObject.put replaces an entry under the same key, so calling prepare again keeps
            // one entry for each key.
            entries.put(key, new JSONObject().put("type", "string").put("value", value));
        } catch (JSONException e) {
            ReproAssert.fail("Failed to set user profile: " + key, e);
        }
    }
}
