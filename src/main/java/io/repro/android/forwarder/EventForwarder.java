package io.repro.android.forwarder;

import java.util.ArrayList;
import java.util.List;

import io.repro.android.EventModel;
import io.repro.android.SdkLogger;

/**
 * Keeps the events handed over by ActivityMediator until flush passes them to the SDK log.
 */
public final class EventForwarder {
    private static final EventForwarder instance = new EventForwarder();

    private final List<EventModel.Event> events = new ArrayList<>();

    public static EventForwarder getInstance() {
        return instance;
    }

    public synchronized void enqueue(EventModel.Event event) {
        events.add(event);
    }

    /**
     * Passes the kept events on in the order they came, then forgets them.
     */
    public synchronized void flush() {
        for (EventModel.Event event : events) {
            SdkLogger.addEvent(event.toJson());
        }
        events.clear();
    }
}
