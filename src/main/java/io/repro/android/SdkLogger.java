/*
 * Sends SDK log messages to Android logcat according to a level, and also records every non-null
 * message, with a UTC timestamp and optional stack trace, in an in-memory session log. All changes
 * to that state (log lines, events, config, assert flag) are queued on one single-thread executor,
 * so they apply in call order without locks. writeLogFile queues its snapshot on the same
 * executor, so the snapshot comes after everything logged before the call. The written file
 * bundles session context, user profile, events, log lines, config and the assert flag, and reset
 * clears the state.
 */
package io.repro.android;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import compression.Compressor;
import io.repro.android.json.JsonCopier;

final public class SdkLogger {
    /**
     * Messages at or above this level reach logcat, INFO by default; verbose and assert lines also
     * reach logcat when ConfigManager.urls.showVerboseLog() is true.
     */
    private static int logLevel = Log.INFO;
    private static final ExecutorService executor = ReproUtils.newSingleThreadExecutor("io.repro.android.message.data.Log");
    /**
     * A shared SimpleDateFormat; it is used only by buildLogEntry, which runs on the executor
     * thread.
     */
    private static final SimpleDateFormat dateFormat
            = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static JSONObject config = null;
    private static JSONArray logLines = new JSONArray();
    private static boolean assertFailed = false;
    private static JSONArray events = new JSONArray();

    static void setLogLevel(int logLevel) {
        // VERBOSE or lower is refused, so this setter can lower the level only to DEBUG. Example:
        // setLogLevel(Log.VERBOSE) leaves the level as it was.
        if (logLevel <= Log.VERBOSE) {
            return;
        }
        SdkLogger.logLevel = logLevel;
    }

    static interface WriteCallback {
        void onComplete();
    }

    /**
     * Write the log json file in a separate thread
     */
    static void writeLogFile(final WriteCallback callback) {
        // The opt-out check runs on the caller's thread, and the callback is not called in this
        // case.
        if (!OptInManager.isOptedIn()) {
            SdkLogger.logVerbose("Didn't write SDK log to file: end user opted out.");
            return;
        }

        final File dir = ReproUtils.getPendingUploadDir();
        // The time is taken at call time, so the file name and created_at show when the write was
        // asked for, not when it ran.
        final Date now = new Date();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = buildLogData(now);
                    String jsonStr = data.toString();
                    // 1048576 bytes is 1 MiB, measured on the UTF-8 bytes. A larger log is not
                    // written, but the callback still runs afterwards.
                    long sizeMax = 1048576L;
                    long encodedJsonLength = jsonStr.getBytes(StandardCharsets.UTF_8).length;
                    if (encodedJsonLength > sizeMax) {
                        logVerbose("Log size exceeds 1MB and will not be sent: " + encodedJsonLength + "bytes.");
                    } else {
                        boolean compressionSucceeded = false;
                        Compressor compressor = null;
                        if (ConfigManager.isDataCompressionEnabled()) {
                            if (compressor != null) {
                                File file = new File(dir,
                                        "log_" + ReproUtils.formatCompactTimestamp(now) + ".json.deflate");
                                compressionSucceeded = compressor.deflateToFile(jsonStr, file);
                            }
                        }
                        // The plain JSON file is written whenever no compressed file was produced.
                        if (!compressionSucceeded) {
                            File file = new File(dir, "log_" + ReproUtils.formatCompactTimestamp(now) + ".json");
                            ReproUtils.writeJsonFile(data, file, true);
                        }
                    }
                    if (callback != null) {
                        callback.onComplete();
                    }
                } catch (IOException e) {
                    // On an IOException the callback is not called.
                    ReproAssert.fail("failed to write data to log file", e);
                }
            }
        });
    }

    public static void logDebug(String log) {
        if (log == null) return;
        // Every level is recorded in the session log whatever logLevel is; only the logcat output
        // is filtered.
        if (logLevel <= Log.DEBUG) {
            Log.d("Repro", log);
        }
        appendLogLine("D", log, null);
    }

    public static void logDebug(String log, Throwable tr) {
        if (log == null) return;
        if (logLevel <= Log.DEBUG) {
            Log.d("Repro", log, tr);
        }
        appendLogLine("D", log, tr);
    }

    public static void logInfo(String log) {
        if (log == null) return;
        if (logLevel <= Log.INFO) {
            Log.i("Repro", log);
        }
        appendLogLine("I", log, null);
    }

    public static void logWarning(String log) {
        if (log == null) return;
        if (logLevel <= Log.WARN) {
            Log.w("Repro", log);
        }
        appendLogLine("W", log, null);
    }

    public static void logWarning(String log, Throwable tr) {
        if (log == null) return;
        if (logLevel <= Log.WARN) {
            Log.w("Repro", log, tr);
        }
        appendLogLine("W", log, tr);
    }

    public static void logError(String log) {
        if (log == null) return;
        if (logLevel <= Log.ERROR) {
            Log.e("Repro", log);
        }
        appendLogLine("E", log, null);
    }

    public static void logError(String log, Throwable tr) {
        if (log == null) return;
        if (logLevel <= Log.ERROR) {
            Log.e("Repro", log, tr);
        }
        appendLogLine("E", log, tr);
    }

    public static void logVerbose(String log) {
        if (log == null) return;
        if (logLevel <= Log.VERBOSE || ConfigManager.urls.showVerboseLog()) {
            Log.v("Repro", log);
        }
        appendLogLine("V", log, null);
    }

    public static void logVerbose(String log, Throwable tr) {
        if (log == null) return;
        if (logLevel <= Log.VERBOSE || ConfigManager.urls.showVerboseLog()) {
            Log.v("Repro", log, tr);
        }
        appendLogLine("V", log, tr);
    }

    public static void logAssert(String log) {
        if (log == null) return;
        if (logLevel <= Log.VERBOSE || ConfigManager.urls.showVerboseLog()) {
            Log.v("Repro", log);
        }
        // Asserts go to logcat at verbose priority; setting the flag and adding the line are both
        // queued, in that order.
        setAssertFailed(true);
        appendLogLine("A", log, null);
    }

    public static void logAssert(String log, Throwable tr) {
        if (log == null) return;
        if (logLevel <= Log.VERBOSE || ConfigManager.urls.showVerboseLog()) {
            Log.v("Repro", log, tr);
        }
        setAssertFailed(true);
        appendLogLine("A", log, tr);
    }

    private static JSONObject buildLogEntry(String level, String message, Throwable throwable) {
        JSONObject log = new JSONObject();
        try {
            log.put("d", dateFormat.format(new Date()));
            log.put("l", level);
            log.put("m", message);
            if (throwable != null) {
                StringWriter errors = new StringWriter();
                PrintWriter pw = new PrintWriter(errors);
                throwable.printStackTrace(pw);
                pw.flush();
                log.put("e", errors.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return log;
    }

    /**
     * Runs on the executor thread. A JSONException leaves a partly filled object, which is still
     * returned.
     */
    private static JSONObject buildLogData(Date now) {
        JSONObject data = new JSONObject();
        try {
            data.put("context", JsonCopier.copy(Session.buildSessionContext(null)));
            data.put("user", buildUserProfile());
            data.put("events", events);
            data.put("logs", JsonCopier.copy(logLines));
            data.put("config", config);
            data.put("assert_failed", isAssertFailed());
            data.put("created_at", ReproUtils.formatIsoDate(now));
        } catch (JSONException e) {
            ReproAssert.fail("failed to build log data.");
        }
        return data;
    }

    static void setConfig(final JSONObject config) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SdkLogger.config = JsonCopier.copy(config);
            }
        });
    }

    private static void setAssertFailed(final boolean assertFailed) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SdkLogger.assertFailed = assertFailed;
            }
        });
    }

    private static final int MAX_LOG_LINES = 10000;
    private static void appendLogLine(final String level, final String message, final Throwable throwable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (logLines.length() > MAX_LOG_LINES) {
                    return;
                }
                JSONObject log;
                if (logLines.length() == MAX_LOG_LINES) {
                    log = buildLogEntry("V", "Stop logging because the log on current session has reached the MAX_LOG_LINES of rows", throwable);
                } else {
                    log = buildLogEntry(level, message, throwable);
                }
                logLines.put(log);
            }
        });
    }

    private static boolean isAssertFailed() {
        return assertFailed;
    }

    /**
     * Queued like every other change, so lines logged before reset are cleared and lines logged
     * after it are kept.
     */
    static void reset() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                config = null;
                logLines = new JSONArray();
                assertFailed = false;
                events = new JSONArray();
            }
        });
    }

    /**
     * The copy is made when the task runs, not when this is called, so changes the caller makes to
     * event in between are included.
     */
    public static void addEvent(final JSONObject event) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SdkLogger.events.put(JsonCopier.copy(event));
            }
        });
    }

    /**
     * Turns the profile object keyed by name into an array of {name, type, value}. Each value must
     * be an object holding type and value; a broken entry ends the loop, records an assert failure
     * and returns the entries built so far.
     */
    private static JSONArray buildUserProfile() {
        JSONArray userProfiles = new JSONArray();
        try {
            JSONObject original = JsonCopier.copy(Session.getProfileJson());
            final Iterator<String> keys = original. keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                final JSONObject v = original.getJSONObject(key);
                JSONObject profile = new JSONObject();
                profile.put("name", key);
                profile.put("type", v.get("type"));
                profile.put("value", v.get("value"));
                userProfiles.put(profile);
            }
        } catch (JSONException e) {
            ReproAssert.fail("user profile json was broken. user profile not saved properly");
        }
        return userProfiles;
    }
}
