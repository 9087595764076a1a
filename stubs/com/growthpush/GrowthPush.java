// Stand-in for the GrowthPush push service: it keeps the receive handler (a run plays an opened
// notification by calling its onOpen) and keeps and logs the events the app tracks.
package com.growthpush;

import android.util.Log;

import com.growthpush.handler.BaseReceiveHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GrowthPush {
    private static final GrowthPush instance = new GrowthPush();

    private BaseReceiveHandler receiveHandler;
    private final List<String> trackedEvents = Collections.synchronizedList(new ArrayList<String>());

    public static GrowthPush getInstance() {
        return instance;
    }

    public void setReceiveHandler(BaseReceiveHandler receiveHandler) {
        this.receiveHandler = receiveHandler;
    }

    public BaseReceiveHandler getReceiveHandler() {
        return receiveHandler;
    }

    public void trackEvent(String name) {
        Log.i("GrowthPush", "trackEvent: " + name);
        trackedEvents.add(name);
    }

    public List<String> getTrackedEvents() {
        return trackedEvents;
    }
}
