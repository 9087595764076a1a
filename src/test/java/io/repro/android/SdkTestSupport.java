package io.repro.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Looper;

import backend.Backend;
import io.repro.android.forwarder.EventForwarder;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;

/**
 * Shared harness of the SDK end-to-end tests: the backend stand-in on Backend.PORT, the SDK's static state made clean
 * for each test, Repro.setup on Robolectric's Application, activities whose app task is registered, wait helpers.
 */
public final class SdkTestSupport {
    public static final String TOKEN = "sdk-test-token";

    private SdkTestSupport() {
    }

    /** Starts the backend on Backend.PORT (the run asset's port) with TOKEN and the run message file. */
    public static Backend startBackend() throws Exception {
        Path messages = Paths.get(SdkTestSupport.class.getResource("/backend/in_app_messages.json").toURI());
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                return new Backend(Backend.PORT, TOKEN, messages);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Makes the SDK's static state, kept by the sandbox between tests, as a fresh process has it. */
    public static void resetSdk() throws Exception {
        SdkState.reset();
        SessionActivityCallbacks.registered = false;
        Session.setMessagesEnabled(true);
        ((Collection<?>) get(TaskManager.class, "tasks")).clear();
        SdkState.setStatic(TaskManager.class, "currentTask", null);
        ((Collection<?>) get(ActivityMediator.class, "pendingTasks")).clear();
        SdkState.setStatic(ConfigManager.class, "configRetryCount", 0);
        SdkState.setStatic(ConfigManager.class, "userId", "");
        ConfigManager.urls.setUser("");
        ConfigManager.urls.setPassword("");
        // A new session id stops the last test's chunk uploaders.
        ConfigManager.settings.setSessionId(UUID.randomUUID().toString());
        ChunkUploaderRegistry.clear();
        MessageListFetcher.getInstance().stop();
        EventForwarder.getInstance().flush();
        SdkLogger.reset();
    }

    /** Repro.setup on Robolectric's Application. */
    public static Application setup(String token) {
        Application application = RuntimeEnvironment.getApplication();
        Repro.setup(application, token);
        return application;
    }

    /** Builds an activity, registers its app task with the activity manager, then creates, starts and resumes it. */
    public static ActivityController<Activity> resumeActivity() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        Activity activity = controller.get();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.id = activity.getTaskId();
        info.taskId = activity.getTaskId();
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        shadowOf(activity.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(task));
        return controller.setup();
    }

    /** Pauses and stops the activity; the session stops after the SDK's 1 s timer. */
    public static void stopActivity(ActivityController<Activity> controller) {
        controller.pause().stop();
    }

    /** Waits up to timeoutMs for the condition, running the main looper's work meanwhile. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /** Asserts that the session reaches the state within 8 s. */
    public static void awaitState(Session.SessionState state) throws InterruptedException {
        assertTrue("session state " + state + ", is " + Session.getState(),
                await(() -> Session.getState() == state, 8000));
    }

    /** Repro.setup, an activity resumed and the session ACTIVE; returns the activity's controller. */
    public static ActivityController<Activity> startSession() throws InterruptedException {
        setup(TOKEN);
        ActivityController<Activity> controller = resumeActivity();
        awaitState(Session.SessionState.ACTIVE);
        return controller;
    }

    /** The session's directory of the running session (null when there is none). */
    public static File sessionDir() {
        return Session.getSessionDir();
    }

    /** The events of these requests (event chunks or SDK logs), in the order received. */
    public static List<JSONObject> events(List<Backend.Received> requests) {
        List<JSONObject> events = new ArrayList<>();
        for (Backend.Received request : requests) {
            JSONArray array = request.body == null ? null : request.body.optJSONArray("events");
            for (int i = 0; array != null && i < array.length(); i++) {
                events.add(array.optJSONObject(i));
            }
        }
        return events;
    }

    /** The first event of that name among these requests' events, else null. */
    public static JSONObject event(List<Backend.Received> requests, String name) {
        for (JSONObject event : events(requests)) {
            if (name.equals(event.optString("name"))) {
                return event;
            }
        }
        return null;
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
