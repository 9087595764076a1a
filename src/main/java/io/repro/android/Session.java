/*
 * Keeps the process-wide session state machine (INACTIVE, ACTIVATING, ACTIVE, STOPPING) and the
 * session's profile, start date, recovery directory and in-app message flag, each behind one lock.
 * activate moves from INACTIVE to ACTIVATING, runs session recovery, fetches the configuration and
 * then the in-app message list. Only a list requested under the current session id goes on to
 * startSessionWithMessages, whose numbered steps end in ACTIVE. stop runs on the same
 * single-thread executor as the start steps, so the two run in the order they were submitted;
 * endSession goes from ACTIVE through STOPPING to INACTIVE. Every state change then runs
 * ActivityMediator's pending tasks.
 */
package io.repro.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;

import forwarder.ForwarderClient;
import forwarder.ForwarderSettings;
import forwarder.ForwarderTimeouts;
import inapp.InAppMessageSource;
import io.repro.android.message.MessageManager;
import io.repro.android.ChunkUploaderRegistry;
import upload.EventChunkUploader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the session state and session information
 */

public final class Session {

    // MARK: - Public and Package Private Methods

    static void setProfile(SessionProfile profile) {
        // Written under the shared lock; readers use getProfile.
        synchronized (lock) {
            Session.profile = profile;
        }
    }

    static void setMessagesEnabled(boolean enabled) {
        synchronized (lock) {
            messagesEnabled = enabled;
        }
    }

    static Date toServerDate(Date localDate) {
        Date serverDate = new Date();
        // Adds the server time offset in milliseconds to the local time. For example, a local time
        // of 1,000,000 ms with an offset of 5,000 gives 1,005,000 ms.
        serverDate.setTime(localDate.getTime() + ConfigManager.settings.getServerTimeOffset());
        return serverDate;
    }

    /** Starts the session on the session executor with the fetched in-app message list. */
    private static void startSessionWithMessages(JSONArray messages) {
        // sessionExecutor has one thread, so this whole setup runs before any stop job submitted
        // after it.
        sessionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The start date is set first, because createSessionDir names the directory from
                // it and trackUserProfile and CrashReporter read it later.
                setSessionStartDate(getCurrentServerDate());

                // 1. create dir for session recovery files
                if (createSessionDir()) {
                    SdkLogger.logVerbose("Succeeded to set up session recovery dir and files");

                } else {
                    // A setup failure undoes the partial work: it deletes the directory, drops
                    // temporary events and returns to INACTIVE, and none of the later steps run.
                    ReproAssert.fail("Failed to set up recovery session");

                    // createSessionDir records the directory right after mkdir, so it can exist
                    // here even though writing its JSON files failed.
                    File sessionDir = getSessionDir();
                    if (null != sessionDir) {
                        ReproUtils.deleteRecursively(sessionDir);
                        setSessionDir(null);
                    }

                    EventTracker.clearTemporaryEvents();
                    setState(Session.SessionState.INACTIVE);
                    return;
                }


                // 2. flush temporary events
                EventTracker.flushTemporaryEvents();


                // 3. track user profile
                trackUserProfile();


                // 4. move to active state
                SdkLogger.logDebug("Start new session");
                // ACTIVE is set only after the directory, the temporary events and the profile are
                // handled. From here, PushNotificationTracker sends opens at once instead of
                // saving them.
                setState(Session.SessionState.ACTIVE);


                // check if in-app should be refetched before session end
                if (ConfigManager.settings.isInAppMessageRefetchable()) {
                    // Periodic refetch is started only when settings allow it. Each result is
                    // loaded into MessageManager only if its session id still matches the current
                    // one.
                    MessageListFetcher.getInstance().startPeriodicFetch(
                            ConfigManager.getSessionId(), new MessageListFetcher.ResultListener() {
                        @Override
                        public void onResult(JSONArray messages, String sessionId) {
                            // A session id that differs means the result was requested in an
                            // earlier session, so it is ignored.
                            if (!ConfigManager.getSessionId().equals(sessionId)) {
                                SdkLogger.logDebug(
                                        "Session.start: Received a message list requested in another session.");
                                return;
                            }

                            MessageManager.getInstance().loadMessages(messages);
                        }
                    });
                }

                // Tells CrashReporter that this session, with its start date and settings id, is
                // being tracked.
                CrashReporter.markSessionTracked(getSessionStartDate(), ConfigManager.settings.getSettingsId());


                // 5. set forwarder params
                ConfigManager.ConfigSettings.MerchantInfo merchant = ConfigManager.settings.getMerchantInfo();
                // Forwarding is switched on or off by the same refetchable flag that controls
                // periodic fetching above.
                ForwarderSettings.setDomain(merchant.domain);
                ForwarderSettings.setMerchantId(merchant.merchantId);
                ForwarderClient.getInstance().setForwardingEnabled(ConfigManager.settings.isInAppMessageRefetchable());


                // 6. only when the end user opted in
                if (OptInManager.isOptedIn()) {

                    // Resume upload tasks
                    ConfigManager.remoteConfig.setRemoteConfig(ConfigManager.settings.getRemoteConfig());
                    // Uploads resume only for opted-in users. An opted-out session neither applies
                    // the remote config nor starts any uploader.
                    io.repro.android.FileUploader.start();

                    File sessionDir = getSessionDir();
                    if (null != sessionDir) {
                        // The uploader is registered under the directory name; saveSessionInfo
                        // clears the registry when the session ends.
                        EventChunkUploader chunkUploader = createChunkUploader(sessionDir);
                        ChunkUploaderRegistry.register(sessionDir.getName(), chunkUploader);
                        chunkUploader.start();

                    } else {
                        SdkLogger.logVerbose("Session: Because of failing to get current session dir, EventChunkUploader will not run.");
                    }
                }


                // 7. prepare in-app messages
                ForwarderTimeouts.setTimeout(ConfigManager.settings.getImageDownloadTimeout());
                MessageManager manager = MessageManager.getInstance();
                // reset runs before the base URL and messages are set, and finishLoading runs only
                // after the optional display below.
                manager.reset();
                manager.setBaseUrl(ConfigManager.urls.getHtmlMessageApiUrl());
                manager.setMessages(messages);


                // 8. show in-app message
                if (Session.areMessagesEnabled()) {
                    if (OptInManager.isOptedIn()) {
                        // Shown only when messages are enabled and the user is opted in; in both
                        // other cases loading still finishes.
                        ActivityMediator.showInAppMessage(InAppMessageSource.next());

                    } else {
                        SdkLogger.logVerbose("Didn't show in app message: end user opted out.");
                    }
                }
                manager.finishLoading();


                // 9. track first launch event
                if (ReproUtils.isFirstLaunch()) {
                    // The launch is marked before the install-date and opt-in checks, so the
                    // first-launch event is attempted only in the first session, even when it is
                    // not sent.
                    ReproUtils.markLaunched();

                    if (ReproUtils.isInstalledRecently()) {
                        if (OptInManager.isOptedIn()) {
                            EventTracker.trackFirstLaunch();

                        } else {
                            SdkLogger.logVerbose("Didn't track first launch event: end user opted out.");
                        }

                    } else {
                        SdkLogger.logDebug("Didn't track first launch because install date is out of range.");
                    }
                }


                // 10. restore opened push notifications
                if (OptInManager.isOptedIn()) {
                    // Replayed last, after ACTIVE is set, so saved push opens are sent as events
                    // of this session.
                    PushNotificationTracker.restoreTrackedNotifications();
                }
            }
        });
    }

    private static void setSessionStartDate(Date sessionDate) {
        synchronized (lock) {
            sessionStartDate = sessionDate;
        }
    }

    private static EventChunkUploader createChunkUploader(File sessionDir) {
        // Snapshots the upload interval, server time offset and session id at session start.
        return new EventChunkUploader(
                sessionDir,
                ConfigManager.getDataUploadInterval(),
                ConfigManager.getServerTimeOffset(),
                ConfigManager.getSessionId()
        );
    }

    public static void setSessionDir(File sessionDir) {
        synchronized (lock) {
            Session.sessionDir = sessionDir;
        }
    }

    public static File getSessionDir() {
        synchronized (lock) {
            return Session.sessionDir;
        }
    }

    static void activate() {
        // Proceeds only from INACTIVE; calls made while ACTIVATING, ACTIVE or STOPPING return
        // without effect.
        if (!isInactive()) {
            return;
        }

        setState(Session.SessionState.ACTIVATING);

        // Recovery runs before the config fetch, while the state is ACTIVATING.
        SessionRecovery.recover();


        // load configuration
        ConfigManager.fetchConfig(new ConfigManager.ConfigCallback() {
            @Override
            public void onComplete(boolean isSucceeded) {
                // The fetcher is configured before fetchOnce so the request uses the new URL,
                // device id and first-launch flag.
                if (isSucceeded) {
                    MessageListFetcher fetcher = MessageListFetcher.getInstance();
                    fetcher.configure(
                            ConfigManager.urls.getInAppMessagesUrl(), ConfigManager.settings.getInAppMessageRefetchInterval(),
                            DeviceIdProvider.getDeviceId(), ReproUtils.shouldTrackFirstLaunch());
                    fetcher.fetchOnce(
                            ConfigManager.getSessionId(), new MessageListFetcher.ResultListener() {
                                @Override
                                public void onResult(JSONArray messages, String sessionId) {
                                    // Same session-id check as in the periodic fetch, so an
                                    // outdated list never starts a session.
                                    if (ConfigManager.getSessionId().equals(sessionId)) {
                                        startSessionWithMessages(messages);
                                    } else {
                                        SdkLogger.logDebug("Session.activate: Received a message list requested in another session.");
                                    }
                                }
                            });
                } else {
                    // A failed config fetch drops the events buffered before the session and
                    // returns to INACTIVE, so a later activate can try again.
                    EventTracker.clearTemporaryEvents();
                    // stop session start, move to INACTIVE
                    setState(Session.SessionState.INACTIVE);
                }
            }
        });
    }

    static SessionState getState() {
        synchronized (lock) {
            return Session.state;
        }
    }

    static SessionProfile getProfile() {
        synchronized (lock) {
            return Session.profile;
        }
    }

    public static JSONObject getProfileJson() {
        // Delegates to the current profile's JSON form.
        return getProfile().toJson();
    }

    static boolean areMessagesEnabled() {
        synchronized (lock) {
            return messagesEnabled;
        }
    }

    static boolean isInactive() {
        return getState() == Session.SessionState.INACTIVE;
    }

    /**
     * Stops the active session on the session executor.
     */
    static void stop() {
        // Uses the start executor, so a stop submitted after activate queued its start job runs
        // after that job finishes.
        sessionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ConfigManager.remoteConfig.isInAppMessageRefetchable();


                // endSession does nothing unless the state is ACTIVE, but
                // CrashReporter.markSessionStart below still runs.
                Session.endSession();


                CrashReporter.markSessionStart();
            }
        });
    }

    private static String getVersionName() {
        // Returns "" when no version name is set, and cuts names longer than 32 characters to
        // their first 32. For example, a 40-character name keeps characters 0 to 31.
        if (ConfigManager.getAppVersionName() == null) {
            SdkLogger.logWarning("Empty version name : The version name must not be empty.\n" +
                    "Please confirm your build.gradle config file.");
            return "";
        }
        if (ConfigManager.getAppVersionName().length() > 32) {
            String truncated = ConfigManager.getAppVersionName().substring(0, 32);
            SdkLogger.logError("Too long version name : The version name must be shorter than 32 characters. " +
                    "It is trimmed to fit within 32 characters.\n" +
                    "original: '" + ConfigManager.getAppVersionName() + "'\n" +
                    "trimmed:  '" + truncated + "'");
            return truncated;
        }
        return ConfigManager.getAppVersionName();
    }

    // MARK: - Private Methods

    private static void setState(SessionState state) {
        // The state is written under the lock, and pending ActivityMediator tasks run after the
        // lock is released, on every change.
        SdkLogger.logInfo("Session state: " + state.toString());
        synchronized (lock) {
            Session.state = state;
        }
        ActivityMediator.runPendingTasks();
    }


    private static Date getSessionStartDate() {
        synchronized (lock) {
            return sessionStartDate;
        }
    }

    /** Builds the session context JSON, or returns null if it couldn't be built. */
    public static JSONObject buildSessionContext(final String session_id) {

        // Uses the Application for the package name and the notification-enabled check.
        final Context context = ReproUtils.getApplication();

        try {
            // The double-brace anonymous subclass calls put inside its initializer. A
            // JSONException from any put reaches the catch below, which returns null.
            return new JSONObject() {{
                put("bundle_id", context.getApplicationInfo().packageName);
                put("idfv", DeviceIdProvider.getDeviceId());
                put("user_annotation", ConfigManager.getUserId());
                put("idfa", ConfigManager.getAdvertisingId());
                put("production", ConfigManager.isInstalledFromStore());
                put("device", ConfigManager.deviceInfo);
                put("os", "android");
                put("platform", "android");
                put("os_version", ConfigManager.osVersion);
                put("width", ScreenInfo.getInstance().getSize().x);
                put("height", ScreenInfo.getInstance().getSize().y);
                put("sdk_version", "5.10.0");
                put("app_version", getVersionName());
                put("push_token", ConfigManager.loadPushRegistrationId());
                put("push_enabled", PushNotificationTracker.areNotificationsEnabled(context));
                put("insight_id", ConfigManager.settings.getSettingsId());
                // A null session_id falls back to the settings' session id.
                put("session_id", (session_id != null) ? session_id : ConfigManager.settings.getSessionId());
            }};
        } catch (JSONException e) {
            ReproAssert.fail("Couldn't build session context: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Guards state, sessionStartDate, sessionDir, profile and messagesEnabled.
     */
    private static final Object lock = new Object();

    private static Session.SessionState state = Session.SessionState.INACTIVE;

    private static Date sessionStartDate    = new Date();

    private static File sessionDir;

    private static SessionProfile profile = new SessionProfile(ConfigManager.getUserId());

    private static boolean messagesEnabled = true;

    /**
     * A single worker thread makes session start and stop jobs run one at a time in submission
     * order.
     */
    private static ExecutorService sessionExecutor = ReproUtils.newSingleThreadExecutor("io.repro.android.Session");


    /**
     * Tracks the user profile at session start if the end user opted in.
     */
    private static void trackUserProfile() {
        if (OptInManager.isOptedIn()) {
            // prepare, finish and setSessionStart are called on the current profile in that order,
            // with the start date set in step one.
            getProfile().prepare();
            getProfile().finish();
            getProfile().setSessionStart(getSessionStartDate());

        } else {
            SdkLogger.logVerbose("Didn't track user profile automatically: end user opted out.");
        }
    }

    /**
     * Sets up session recovery dir and files. Put these files
     * - responded_at.json
     * - context.json
     * @return true if succeeded
     */
    private static boolean createSessionDir() {
        // The directory name is the compact form of the start date. mkdir fails if that directory
        // already exists or the parent is missing, which aborts the session start.
        File sessionDir = new File(ReproUtils.getPendingRecoveryDir(),
                ReproUtils.formatCompactTimestamp(sessionStartDate));

        if (!sessionDir.mkdir()) {
            SdkLogger.logVerbose("Failed to create session directory.");
            return false;
        }

        // Recorded before the JSON files are written, so the caller's failure path can find the
        // directory and delete it.
        setSessionDir(sessionDir);


        // Add responded at json
        JSONObject json;
        try {
            json = new JSONObject() {{
                // Stores the server time offset from the settings together with the compression
                // flag.
                put("responded_at", ConfigManager.settings.getServerTimeOffset());
                put("allow_data_compression", ConfigManager.isDataCompressionEnabled());
            }};
        } catch (JSONException e) {
            ReproAssert.fail("Failed to build json for responded at json", e);
            return false;
        }

        try {
            ReproUtils.writeJsonFile(json, new File(sessionDir, "responded_at.json"), false);
            // Both files are written into the new directory; an IOException from either one makes
            // setup fail.
            ReproUtils.writeJsonFile(buildSessionContext(null), new File(sessionDir, "context.json"), false);

        } catch (IOException e) {
            ReproAssert.fail("Failed to save json to file", e);
            return false;
        }

        return true;

    }

    /** Stops the session if it is active and flushes it. */
    private static void endSession() {

        // 1. check session state
        if (getState() != Session.SessionState.ACTIVE) {
            // Only an ACTIVE session is stopped; other states return without changes.
            return;
        }


        // 2. transition to stopping state
        SdkLogger.logDebug("Stop session");
        // STOPPING is set before the steps below, and flushSession requires it.
        setState(Session.SessionState.STOPPING);


        // 3. stop messages
        MessageManager.getInstance().stop();


        // 4. flush session
        flushSession();
    }

    private static void flushSession() {
        // 1. checks status
        if (getState() != Session.SessionState.STOPPING) {
            // Reached only if the state changed away from STOPPING after endSession set it.
            SdkLogger.logDebug("Didn't flush session because it's still active");
            return;
        }

        // 2. save session info
        SdkLogger.logDebug("Flash session");
        // With tracking disabled, session info is not saved, but the state still returns to
        // INACTIVE.
        if (ConfigManager.settings.isTrackable()) {
            saveSessionInfo();

        } else {
            SdkLogger.logWarning("Didn't save session info because tracking is disabled");
        }


        // 3. move to inactive state
        setState(Session.SessionState.INACTIVE);
    }

    private static void saveSessionInfo() {
        MessageManager manager = MessageManager.getInstance();
        // Messages are disabled and cleared, and tracked push IDs and chunk uploaders are dropped,
        // before the background event is recorded.
        manager.setEnabled(false);
        manager.clear();

        PushNotificationTracker.clearTrackedIds();

        ChunkUploaderRegistry.clear();

        EventTracker.trackMoveToBackground();


        // write logs, then start uploading
        SdkLogger.writeLogFile(new SdkLogger.WriteCallback() {
            @Override
            public void onComplete() {
                io.repro.android.FileUploader.start();
            }
        });


        // Runs without waiting for the log write, so getSessionDir returns null from here on.
        setSessionDir(null);

        SdkLogger.reset();
    }

    private static Date getCurrentServerDate() {
        Date from = new Date();
        // Same arithmetic as toServerDate, using ConfigManager's offset.
        return new Date(from.getTime() + ConfigManager.getServerTimeOffset());
    }

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    enum SessionState {
        /**
         * Resting state; activate proceeds only from here.
         */
        INACTIVE,
        ACTIVATING,
        /**
         * Only state in which push opens are sent at once and endSession does its work.
         */
        ACTIVE,
        /**
         * Intermediate state while flushSession saves session info.
         */
        STOPPING
    }
}
