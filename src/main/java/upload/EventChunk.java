package upload;

import io.repro.android.EventModel;
import io.repro.android.ReproUtils;
import io.repro.android.SdkLogger;
import io.repro.android.TimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The events of a session directory as one upload: {"context": ..., "events": [...]}.
 */
public class EventChunk {

    /**
     * True when the chunk holds the move-to-background event that closes the session.
     */
    public final boolean hasTriggerId;
    private final JSONObject context;
    private final JSONArray events = new JSONArray();

    /**
     * Each event's tracked_at is shifted by the server time offset and put in the ISO form.
     * Unreadable files and events without a valid tracked_at are left out.
     */
    public EventChunk(File[] files, JSONObject context, long serverTimeOffset) {
        this.context = context;
        boolean closesSession = false;
        for (File file : files) {
            try {
                JSONObject event = ReproUtils.readJson(new FileInputStream(file));
                String trackedAt = event == null ? null : TimeUtils.TimestampConverter.convert(
                        event.optString(EventModel.KEY_TRACKED_AT), serverTimeOffset);
                if (trackedAt == null) {
                    SdkLogger.logVerbose("EventChunk: skipped invalid event file " + file.getName());
                    continue;
                }
                event.put(EventModel.KEY_TRACKED_AT, trackedAt);
                events.put(event);
                closesSession |= EventModel.EventTypes.Type.EventTypeInternalMoveToBackground.wireName
                        .equals(event.optString(EventModel.KEY_TYPE));
            } catch (FileNotFoundException | JSONException e) {
                SdkLogger.logVerbose("EventChunk: failed to read " + file.getName(), e);
            }
        }
        hasTriggerId = closesSession;
    }

    public boolean isValid() {
        return events.length() > 0;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("context", context).put("events", events);
        } catch (JSONException e) {
            SdkLogger.logError("EventChunk: failed to build the chunk json", e);
            return null;
        }
    }
}
