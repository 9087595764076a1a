/*
 * Reacts to Activity lifecycle events by logging them and feeding resume, start, pause and stop
 * into TaskManager. When TaskManager returns true, the same event is forwarded to
 * ActivityMediator. Resume and start are skipped for activities whose intent carries the
 * prevent-session-start extra set to true; pause and stop are not filtered. A null activity causes
 * a soft assertion and an early return in every callback.
 */
package io.repro.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * An call back implementation for checking the app sessions
 *
 */
final class SessionActivityCallbacks implements Application.ActivityLifecycleCallbacks {

    static boolean registered = false;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // ReproAssert.fail may throw when configured to crash. Otherwise the callback just
        // returns.
        if (activity == null) {
            ReproAssert.fail("activity should not be null");
            return;
        }
        SdkLogger.logInfo("Activity Created: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == null) {
            ReproAssert.fail("activity should not be null");
            return;
        }
        SdkLogger.logInfo("Activity Destroyed: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == null) {
            ReproAssert.fail("activity should not be null");
            return;
        }
        SdkLogger.logInfo("Activity Paused: " + activity.getLocalClassName());
        // TaskManager decides whether the pause counts. ActivityMediator is told only when it
        // returns true.
        if (TaskManager.onPause(activity)) {
            ActivityMediator.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == null) {
            ReproAssert.fail("activity should not be null");
            return;
        }
        SdkLogger.logInfo("Activity Resumed: " + activity.getLocalClassName());

            // A null intent allows the session. An intent with the extra set to true blocks both
            // TaskManager.onResume and the mediator, while a missing or false extra allows them.
            boolean canStartSession = (activity.getIntent() == null) ? true :
                !activity.getIntent().getBooleanExtra("___repro_prevent_session_start___", false) ;

            if (canStartSession) {
            if (TaskManager.onResume(activity)) {
                ActivityMediator.onActivityResumed(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (activity == null) {
            ReproAssert.fail("activity should not be null");
            return;
        }
        SdkLogger.logInfo("Activity SaveInstanceState: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity == null) {
            ReproAssert.fail("activity should not be null");
            return;
        }
        SdkLogger.logInfo("Activity Started: " + activity.getLocalClassName());
        // Same gate as on resume, so an activity launched with the extra set to true reports
        // neither start nor resume.
        boolean canStartSession = (activity.getIntent() == null) ? true :
                !activity.getIntent().getBooleanExtra("___repro_prevent_session_start___", false) ;
        if (canStartSession) {
            if (TaskManager.onStart(activity)) {
                ActivityMediator.onActivityStarted(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity == null) {
            ReproAssert.fail("activity should not be null");
            return;
        }
        SdkLogger.logInfo("Activity Stopped: " + activity.getLocalClassName());
        // Stop has no session gate, so a gated activity still passes its stop to TaskManager.
        if (TaskManager.onStop(activity)) {
            ActivityMediator.onActivityStopped(activity);
        }
    }


}
