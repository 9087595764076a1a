package io.repro.android;

import java.util.Date;

public final class TimeUtils {

    public static final class EventNames {
        enum Kind {
            CustomEventName
        }

        /**
         * A custom event name is trimmed of surrounding white space. null stays null, for the
         * validator to reject.
         */
        static String format(String name, Kind kind) {
            if (name == null || kind != Kind.CustomEventName) {
                return name;
            }
            return name.trim();
        }
    }

    public static final class TimestampConverter {
        /**
         * Turns a tracked_at in local epoch milliseconds into the ISO form of the server time,
         * shifted by offset milliseconds. Returns null when trackedAt is not a number.
         */
        public static String convert(String trackedAt, long offset) {
            try {
                return ReproUtils.formatIsoDate(new Date(Long.parseLong(trackedAt) + offset));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
