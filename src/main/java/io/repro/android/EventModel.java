/*
 * Models a tracked event and how it is saved. Event.Builder gathers the fields and Event.toJson
 * turns them into the event's JSON object. EventStore.writeEvent saves that object as its own file
 * in the session directory, under a name that sorts in tracking order. EventContext records the
 * user id that is current when the context is created.
 */
package io.repro.android;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tracked event and the file it is kept in. Each event is one JSON object in its own
 * "event_*.json" file in the session directory, with tracked_at in local epoch milliseconds.
 */
public final class EventModel {

    // JSON fields of an event file
    public static final String KEY_NAME = "name";
    public static final String KEY_TYPE = "type";
    public static final String KEY_PROPERTIES = "properties";
    public static final String KEY_EXTRAS = "extras";
    public static final String KEY_TRACKED_AT = "tracked_at";
    /**
     * Despite the constant's name, the user id is stored under the key "user_annotation".
     */
    public static final String KEY_USER_ID = "user_annotation";

    public static final String FILE_PREFIX = "event_";
    public static final String FILE_SUFFIX = ".json";

    public static final class EventTypes {
        /**
         * The value of the "type" field is the wire name.
         */
        public enum Type {
            /**
             * The constant names are used only in code, and the wireName string is what toJson
             * writes to the "type" field.
             */
            EventTypeStandard("standard"),
            EventTypeCustom("custom"),
            EventTypeInternalOpenPushNotification("open_push_notification"),
            EventTypeInternalClickInAppMessageButton("click_in_app_message_button"),
            EventTypeInternalSetUserProfile("set_user_profile"),
            EventTypeInternalShowInAppMessage("show_in_app_message"),
            EventTypeInternalRemoteConfigActivated("remote_config_activated"),
            EventTypeInternalFirstLaunch("first_launch"),
            EventTypeInternalMoveToBackground("move_to_background"),
            EventTypeInternalMoveToForeground("move_to_foreground");

            public final String wireName;

            Type(String wireName) {
                this.wireName = wireName;
            }
        }
    }

    /**
     * Who an event is tracked for: the user id set when it is built.
     */
    public static final class EventContext {
        final String userId;

        private EventContext(String userId) {
            this.userId = userId;
        }

        /**
         * Reads ConfigManager's user id at call time, so an event keeps the user that was current
         * when its context was made, even if the id changes later.
         */
        static EventContext forName(String eventName) {
            return new EventContext(ConfigManager.getUserId());
        }
    }

    public static final class Event {
        private final String name;
        private final EventTypes.Type type;
        private final Map<String, Object> properties;
        private final Map<String, Object> extras;
        private final JSONObject jsonExtras;
        private final Date timestamp;
        private final EventContext context;

        /**
         * Fields are taken from the builder as set. Unset ones stay null, and toJson needs type to
         * be set because it reads type.wireName.
         */
        private Event(Builder b) {
            name = b.name;
            type = b.type;
            properties = b.properties;
            extras = b.extras;
            jsonExtras = b.jsonExtras;
            timestamp = b.timestamp;
            context = b.context;
        }

        Date getTimestamp() {
            return timestamp;
        }

        /**
         * Both kinds of extras go into one "extras" object, left out when there are none.
         * tracked_at and user_annotation are left out when the event has no timestamp or context.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put(KEY_NAME, name);
                json.put(KEY_TYPE, type.wireName);
                // "properties" is always written, as an empty object when none were given.
                json.put(KEY_PROPERTIES, properties != null ? EventTracker.toJsonObject(properties) : new JSONObject());
                if (extras != null || jsonExtras != null) {
                    // Map extras are added first and JSON extras are merged over them. Example:
                    // extras {a:1, b:2} with jsonExtras {b:3} gives {a:1, b:3}.
                    JSONObject all = extras != null ? EventTracker.toJsonObject(extras) : new JSONObject();
                    if (jsonExtras != null) {
                        for (Iterator<String> keys = jsonExtras.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            all.put(key, jsonExtras.get(key));
                        }
                    }
                    json.put(KEY_EXTRAS, all);
                }
                if (timestamp != null) {
                    // getTime gives milliseconds since the epoch, and the same value names the
                    // event's file.
                    json.put(KEY_TRACKED_AT, timestamp.getTime());
                }
                if (context != null) {
                    json.put(KEY_USER_ID, context.userId);
                }
            } catch (JSONException e) {
                // On a JSON error the failure is reported and the partly filled object is still
                // returned.
                ReproAssert.fail("Failed to build event json", e);
            }
            return json;
        }

        public String toJsonString() {
            return toJson().toString();
        }

        public static final class Builder {
            private String name;
            private EventTypes.Type type;
            private Map<String, Object> properties;
            private Map<String, Object> extras;
            private JSONObject jsonExtras;
            private Date timestamp;
            private EventContext context;

            public Builder setName(String name) {
                this.name = name;
                return this;
            }

            public Builder setType(EventTypes.Type type) {
                this.type = type;
                return this;
            }

            public Builder setProperties(Map<String, Object> properties) {
                this.properties = properties;
                return this;
            }

            public Builder setExtras(Map<String, Object> extras) {
                this.extras = extras;
                return this;
            }

            public Builder setJsonExtras(JSONObject jsonExtras) {
                this.jsonExtras = jsonExtras;
                return this;
            }

            public Builder setTimestamp(Date timestamp) {
                this.timestamp = timestamp;
                return this;
            }

            public Builder setContext(EventContext context) {
                this.context = context;
                return this;
            }

            public Event build() {
                return new Event(this);
            }
        }
    }

    static final class EventStore {
        /**
         * A single counter shared by every session directory. It is never reset, and it is changed
         * only inside the synchronized writeEvent.
         */
        private static long sequence = 0;

        /**
         * File names are "event_<tracked_at>_<sequence>.json": fixed-width milliseconds, then a
         * counter for events of the same millisecond, so name order is tracked order.
         */
        static synchronized void writeEvent(Event event, File sessionDir) {
            // Both a directory and a timestamp are required, because the timestamp is part of the
            // file name.
            if (sessionDir == null || event.getTimestamp() == null) {
                ReproAssert.fail("Cannot write an event without a session directory or timestamp.");
                return;
            }
            // Example: timestamp 42 and sequence 7 give "event_0000000000042_000007.json". The
            // zero padding keeps string order equal to numeric order.
            String fileName = String.format(Locale.US, "%s%013d_%06d%s",
                    FILE_PREFIX, event.getTimestamp().getTime(), sequence++, FILE_SUFFIX);
            try {
                // A failed write is only logged, so that event is lost and the sequence number it
                // took is skipped.
                ReproUtils.writeJsonFile(event.toJson(), new File(sessionDir, fileName), false);
            } catch (IOException e) {
                SdkLogger.logError("Failed to write event file: " + fileName, e);
            }
        }
    }
}
