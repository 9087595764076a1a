/*
 * JUnit rule and helpers that keep the SDK's static state from leaking between tests. reset points
 * the SDK at the current Robolectric Application, clears directories, session state, temporary
 * events and tracked push ids, and nulls the caches for opt-in, device id mode and the URL filter
 * singleton. The next read then derives these again from meta-data and preferences. putMetaData
 * edits the package manager's manifest meta-data, and recordedEvents snapshots events held while
 * no session directory exists.
 */
package io.repro.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's static state, reset before and after each test (as a rule): it outlives the Application that
 * Robolectric makes per test.
 */
final class SdkState extends ExternalResource {
    /**
     * Assigned in before, so it is only set while a test runs.
     */
    Application app;

    @Override
    protected void before() {
        app = reset();
    }

    @Override
    protected void after() {
        reset();
    }

    /**
     * Static so a test can call it mid-test to mimic a restart; meta-data and SharedPreferences
     * are left untouched and survive it.
     */
    static Application reset() {
        Application app = RuntimeEnvironment.getApplication();
        ReproUtils.setApplication(app);
        ReproUtils.setPendingUploadDir(null);
        Session.setSessionDir(null);
        setStatic(Session.class, "state", Session.SessionState.INACTIVE);
        EventTracker.clearTemporaryEvents();
        PushNotificationTracker.clearTrackedIds();
        setStatic(OptInManager.class, "storedOptIn", new OptInManager.StoredOptIn());
        setStatic(OptInManager.class, "defaultOptIn", new OptInManager.DefaultOptIn());
        setStatic(DeviceIdProvider.DeviceIdModeResolver.class, "cachedMode", null);
        setStatic(OpenUrlFilter.class, "instance", null);
        return app;
    }

    /**
     * Sets a private static field through reflection; any reflective failure becomes an
     * AssertionError, so callers need no checked exception.
     */
    static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Adds an entry to the manifest meta-data that the package manager hands out. */
    static void putMetaData(String key, Object value) {
        Application app = RuntimeEnvironment.getApplication();
        android.content.pm.ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // Copies the existing bundle and then reassigns it, so earlier entries stay; putting the
        // same key again replaces it, even with a different type.
        Bundle metaData = info.metaData != null ? new Bundle(info.metaData) : new Bundle();
        if (value instanceof Boolean) {
            metaData.putBoolean(key, (Boolean) value);
        } else {
            // Only Boolean and String values are handled; any other type throws ClassCastException
            // at this cast.
            metaData.putString(key, (String) value);
        }
        info.metaData = metaData;
    }

    /** The events recorded while no session directory exists, as they would be written. */
    static List<JSONObject> recordedEvents() {
        List<JSONObject> events = new ArrayList<>();
        // Reads temporaryEvents under the EventTracker class monitor and returns a separate list
        // of JSON copies.
        synchronized (EventTracker.class) {
            for (EventModel.Event event : EventTracker.temporaryEvents) {
                events.add(event.toJson());
            }
        }
        return events;
    }
}
