/*
 * Turns activity lifecycle callbacks into session work that runs on one mediator executor. A
 * resume asks for a session restart, and a stop schedules a delayed session stop. While the
 * session is changing state (ACTIVATING or STOPPING on resume, ACTIVATING on stop), the task waits
 * in pendingTasks instead, and runPendingTasks later moves all waiting tasks onto the executor in
 * arrival order. activateInternal is the shared activation path: it returns unless the session is
 * inactive, may request the advertising id, then starts the message scheduler, tracks the move to
 * foreground and activates the session.
 */
package io.repro.android;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import io.repro.android.forwarder.EventForwarder;
import io.repro.android.message.Message;
import io.repro.android.message.MessageManager;
import io.repro.android.message.MessageScheduler;

/**
 * Forwards activity lifecycle events to the session and other SDK components.
 */
final class ActivityMediator {

    /**
     * A single thread, so submitted mediator tasks run one at a time in submission order and a
     * restart never overlaps a stop.
     */
    private static final ExecutorService executor
            = ReproUtils.newSingleThreadExecutor("io.repro.android.Mediator");

    /**
     * Guards pendingTasks; every append and the drain in runPendingTasks hold it.
     */
    private static final Object lock = new Object();

    /**
     * Holds tasks that arrive while the session is ACTIVATING or STOPPING; their first-in,
     * first-out order is kept when they are resubmitted.
     */
    private static final LinkedList<MediatorTask> pendingTasks = new LinkedList<MediatorTask>();

    private static abstract class MediatorTask {
        abstract void run();
        /**
         * Wraps the task in a Runnable, so the same MediatorTask object can either run now or be
         * stored in pendingTasks and run later.
         */
        static void submit(final MediatorTask task, final ExecutorService executor) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    task.run();
                }
            });
        }
    }

    static void onActivityPaused(Activity activity) {
    }

    static void onActivityStarted(Activity activity) {
    }

    /**
     * Every tracked event is kept for the SDK log until the next stop flushes the forwarder.
     */
    static void enqueueEvent(EventModel.Event event) {
        EventForwarder.getInstance().enqueue(event);
    }

    static void showInAppMessage(Message message) {
        showInAppMessage(message, null);
    }
    /**
     * Checks the session state first, then the activity. A null activity falls back to
     * TaskManager's current one, and if that is also null nothing is shown.
     */
    static void showInAppMessage(Message message, Activity activity) {
        if (Session.getState() != Session.SessionState.ACTIVE) {
            SdkLogger.logVerbose("didn't show in-app message because the Session is not active");
            return;
        }
        if (activity == null) {
            activity = TaskManager.getCurrentActivity();
        }
        if (activity == null) {
            SdkLogger.logVerbose("didn't show in-app message because the parent Activity was not found");
            return;
        }
        MessageManager.getInstance().showMessage(activity, message);
    }

    /**
     * When async is true, activation is queued on the mediator executor. Otherwise it runs on the
     * caller's thread.
     */
    static void activate(boolean async) {
        if (async) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    activateInternal();
                }
            });
        } else {
            activateInternal();
        }
    }

    private static final class RestartSessionTask extends MediatorTask {
        final Activity activity;

        RestartSessionTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        void run() {
            // The state is checked again on the executor because it may have changed since
            // onActivityResumed read it. An already active session is left alone, so submitting in
            // the ACTIVE case does nothing extra. The activity field is not read here.
            if (Session.isInactive()) {
                if (OptInManager.isOptedIn()) {
                    activateInternal();
                } else {
                    SdkLogger.logVerbose("Didn't restart session: end user opted out.");
                }
            }
        }
    }

    static void onActivityResumed(Activity activity) {
        final RestartSessionTask task = new RestartSessionTask(activity);
        Session.SessionState sessionState = Session.getState();
        // INACTIVE and ACTIVE both submit at once, and ACTIVATING and STOPPING wait for
        // runPendingTasks; a state with no case here drops the task.
        switch (sessionState) {
            case INACTIVE:
                MediatorTask.submit(task, executor);
                break;
            case ACTIVATING:
                synchronized (lock) {
                    pendingTasks.addLast(task);
                }
                break;
            case ACTIVE:
                MediatorTask.submit(task, executor);
                break;
            case STOPPING:
                synchronized (lock) {
                    pendingTasks.addLast(task);
                }
                break;
        }
    }

    private static final class StopSessionTask extends MediatorTask {
        @Override
        public void run() {
            Session.stop();
        }
    }

    static void onActivityStopped(final Activity activity) {
        try {
            final Timer timer = createStoppedTimer();
            // The 1000 ms delay gives a following activity time to start; if TaskManager then
            // reports a running task, nothing is flushed or stopped.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // This is the timer's only task, so its thread ends after this run.
                    timer.cancel();
                    if (TaskManager.hasRunningTask()) {
                        return;
                    }

                    // The flush and the fetcher stop run before the state check, so they happen
                    // even when the session is INACTIVE or STOPPING. The fetcher's stop can block
                    // this timer thread for up to 1000 ms.
                    EventForwarder.getInstance().flush();
                    MessageListFetcher.getInstance().stop();

                    switch (Session.getState()) {
                        case INACTIVE:
                            // nop;
                            return;
                        case ACTIVATING:
                            // While the session is activating, the stop waits in pendingTasks and
                            // is submitted by the next runPendingTasks, after any tasks queued
                            // before it.
                            StopSessionTask task = new StopSessionTask();
                            synchronized (lock) {
                                pendingTasks.addLast(task);
                            }
                            return;
                        case STOPPING:
                            // nop
                            return;
                        case ACTIVE:
                            MediatorTask.submit(new StopSessionTask(), executor);
                            break;
                    }
                }
            }, 1000);
        } catch (InternalError e) {
            // Timer could not create a new thread.
        }
    }

    /**
     * Creates a new Timer, and so a new thread, on each stop; its task cancels it. If thread
     * creation throws InternalError, it is swallowed and that stop has no effect.
     */
    private static Timer createStoppedTimer() {
        return new Timer("io.repro.android.Mediator#createActivityStoppedTimer");
    }

    static void runPendingTasks() {
        // Copies and clears under the lock, then submits outside it, so a task added during
        // submission waits for the next drain and is not lost. Example: waiting [restart, stop]
        // are submitted in that order, and the single-thread executor runs the restart first.
        final LinkedList<MediatorTask> tasks;
        synchronized (lock) {
            tasks = new LinkedList<MediatorTask>(pendingTasks);
            pendingTasks.clear();
        }
        for (MediatorTask task : tasks) {
            MediatorTask.submit(task, executor);
        }
    }

    private static void activateInternal() {
        if (!Session.isInactive()) {
            return;
        }

        // This method does not wait for the callback; it goes straight on to the token check, and
        // the callback stores the id in ConfigManager whenever it is called.
        if (AdvertisingIdUtil.isCollectionEnabled()) {
            AdvertisingIdUtil.fetchAdvertisingId(ReproUtils.getApplication(),
                    new AdvertisingIdUtil.AdvertisingIdCallback() {
                        @Override
                        public void onIdReceived(String advertisingId) {
                            SdkLogger.logVerbose("AAID: " + advertisingId);
                            ConfigManager.setAdvertisingId(advertisingId);
                        }
                    });
        }
        // An empty token ends activation before anything starts, so the session stays inactive and
        // a later activate call can try again.
        if (ConfigManager.getToken().isEmpty()) {
            SdkLogger.logVerbose("When working on the cross platform, Unity/Cordova/Cocos2d-x, " +
                    "ActivityTracker is started and call Session.activate() before setting token");
            return;
        }

        // Runs in this order: scheduler start, then the foreground event, then Session.activate.
        MessageScheduler.start();

        EventTracker.trackMoveToForeground();

        Session.activate();
    }
}
