/*
 * Captures uncaught exceptions on SDK-named threads and writes them as JSON crash reports into the
 * pending-upload directory. installHandler chains a CrashHandler in front of the previous default
 * handler. The markSession methods update one static CrashState, from which each report copies its
 * insight ID, session start and activity flag. reportCrash builds a CrashReport and saves it
 * deflated when server config allows compression, falling back to plain JSON if that fails, then
 * flushes the SDK log file. The static methods that touch the shared state synchronize on the
 * class.
 */
package io.repro.android;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import compression.Compressor;
import org.json.JSONObject;

// Crash reports are only written after markSessionTracked has been called.
class CrashReporter {
    /**
     * Turned on by markSessionTracked and never turned off in this class; reportCrash does nothing
     * while it is false.
     */
    private static boolean enabled = false;
    private static CrashHandler installedHandler;

    private static CrashState state = new CrashState();

    /**
     * Starts a new session as not yet tracked; the insight ID and the enabled flag keep their
     * earlier values.
     */
    static synchronized void markSessionStart() {
        state.sessionStart = new Date();
        state.sessionActive = false;
    }

    static synchronized void markSessionTracked(Date sessionStart, int insightId) {
        // Copies the date, so later changes to the caller's Date object cannot alter the reported
        // session start.
        state.sessionStart = new Date(sessionStart.getTime());
        state.sessionActive = true;
        state.insightId = insightId;
        enabled = true;
    }

    static synchronized void installHandler() {
        // Only the first call installs a handler, so the chain never wraps itself; the handler
        // present at that moment becomes previousHandler.
        if (installedHandler == null) {
            installedHandler = new CrashHandler(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(installedHandler);
        }
    }

    static class CrashState {
        int insightId = -1;
        Date sessionStart = null;
        boolean sessionActive = false;
    }

    private static class CrashHandler implements Thread.UncaughtExceptionHandler {
        Thread.UncaughtExceptionHandler previousHandler;

        CrashHandler(Thread.UncaughtExceptionHandler previous) {
            this.previousHandler = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // Only threads whose name begins with the SDK package prefix are reported. The
            // exception is then passed to previousHandler, so the app's own handler, or the
            // platform default, still runs.
            if (thread.getName().startsWith("io.repro")) {
                reportCrash(thread, throwable);
            }

            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }
    }

    static class CrashReport {
        JSONObject json = new JSONObject();

        CrashReport(Date trackedAt, CrashState info, Thread thread, Throwable throwable) {
            // With a null date or state, the report keeps an empty JSON object. Both dates are
            // converted with Session.toServerDate before formatting. An error while filling fields
            // is caught, leaving the fields already put.
            if (trackedAt == null || info == null) {
                ReproAssert.fail("need tracked_at and info for crash report");
                return;
            }

            trackedAt = Session.toServerDate(trackedAt);
            Date sessionStart = info.sessionStart != null ? Session.toServerDate(info.sessionStart) : null;

            try {
                json.put("reason", throwable == null ? "" : throwable.toString());

                String stringTrace = "";
                if (throwable != null) {
                    // printStackTrace writes into an in-memory StringWriter, giving the full
                    // trace, causes included, as one string.
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter writer = new PrintWriter(stringWriter);
                    throwable.printStackTrace(writer);
                    stringTrace = stringWriter.toString();
                    writer.close();
                }

                json.put("type", "exception");

                json.put("tracked_at", ReproUtils.formatIsoDate(trackedAt));
                json.put("insight_id", info.insightId);
                json.put("production", ConfigManager.isInstalledFromStore());
                json.put("os", "android");
                json.put("os_version", ConfigManager.osVersion);
                json.put("sdk_version", "5.10.0");
                json.put("idfv", DeviceIdProvider.getDeviceId());
                json.put("device", ConfigManager.deviceInfo);
                json.put("locale", ReproUtils.getLocale());
                json.put("thread_name", thread == null ? "" : thread.getName());
                json.put("thread_description", "");
                json.put("stack_trace", stringTrace);
                json.put("log_started_at", sessionStart != null ? ReproUtils.formatIsoDate(sessionStart) : "");
                json.put("is_session_active", info.sessionActive);
            } catch (Throwable error) {
                ReproAssert.fail("error when creating crash report", error);
            }
        }

        // return value: false: compression failed by some reason, true: saved or skipped because the user opted out
        boolean saveCompressed(String filename) {
            // Opt-out counts as success, so reportCrash does not fall back to the plain JSON
            // writer.
            if (!OptInManager.isOptedIn()) {
                SdkLogger.logVerbose("Didn't write crash report to file: end user opted out.");
                return true;
            }

            File file = new File(ReproUtils.getPendingUploadDir(), filename + ".json.deflate");
            boolean success;
            try {
                success = Compressor.deflateToFile(json.toString(), file);
            } catch (IOException e) {
                SdkLogger.logError("Failed to write json to file", e);
                return false;
            }

            // deflateToFile reporting false also sends the caller to saveJson.
            if (!success) {
                return false;
            }

            return true;
        }

        /**
         * Write failures are only logged; there is no further fallback.
         */
        void saveJson(String filename) {
            if (!OptInManager.isOptedIn()) {
                SdkLogger.logVerbose("Didn't write crash report to file: end user opted out.");
                return;
            }

            File file = new File(ReproUtils.getPendingUploadDir(), filename + ".json");
            try {
                ReproUtils.writeJsonFile(json, file, true);
            } catch (IOException e) {
                SdkLogger.logError("Failed to write json to file", e);
            }
        }
    }

    /**
     * Names the file crash_ followed by the compact timestamp of the crash time. Throwables raised
     * inside the try are caught, so handling one crash does not throw again out of the handler.
     * The log file is flushed on both paths.
     */
    private static synchronized void reportCrash(Thread thread, Throwable throwable) {
        if (!enabled) {
            return;
        }

        if (ReproUtils.getPendingUploadDir() == null) {
            ReproAssert.fail("file_uploader dir should not be null.");
            return;
        }

        Date now = new Date();
        String dateInfo = ReproUtils.formatCompactTimestamp(now);
        try {
            CrashReport log = new CrashReport(now, state, thread, throwable);
            String filename = "crash_" + dateInfo;
            SdkLogger.logDebug("created crash report with file name: " + filename);

            // We save either compressed or not compressed, and not both
            if (ConfigManager.isDataCompressionEnabled()) {
                if (!log.saveCompressed(filename)) {
                    log.saveJson(filename);
                }
            } else {
                log.saveJson(filename);
            }

            SdkLogger.writeLogFile(null);
        } catch (Throwable e) {
            SdkLogger.writeLogFile(null);
        }
    }
}
