/*
 * Static helpers for the SDK: reading manifest meta-data, laying out storage under the app's files
 * directory, converting dates between a UTC ISO form and a compact digit form, building named
 * executors, reading JSON and text streams, and tracking the first launch through
 * SharedPreferences. The directory helpers share static state. baseDir is set by
 * createBaseDirectory, and the pending_upload and pending_recovery directories are derived from
 * it. This means createBaseDirectory must run before the create* and get*Dir methods that
 * dereference baseDir. getPendingUploadDir and getPendingRecoveryDir repeat that sequence
 * themselves when their field is still null. The Application reference is guarded by
 * applicationLock, while the pending directory fields use the class monitor.
 */
package io.repro.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

public final class ReproUtils {

    /**
     * Stays null until createBaseDirectory runs; every method that reads it throws if called
     * before then.
     */
    private static File baseDir;
    /**
     * Set only through setPendingUploadDir under the class monitor; null until
     * createPendingUploadDir succeeds.
     */
    private static File pendingUploadDir;
    private static File pendingRecoveryDir;

    private static Application application;
    private static String haveLaunchedKey = "haveLaunched";

    /**
     * Taken only around setReadOnly in writeJsonFile.
     */
    private static final Object fileLock = new Object();
    private static final Object applicationLock = new Object();

    /**
     * Returns 0 when the package's ApplicationInfo cannot be found.
     */
    static int getTargetSdkVersion(Context context) {
        int targetVersion = 0;
        ApplicationInfo info = getPackageApplicationInfo(context, 0);

        if (info != null) {
            targetVersion = info.targetSdkVersion;
        }

        return targetVersion;
    }

    /**
     * Falls back to defaultValue when the package info or its meta-data bundle is missing, or when
     * the key is absent.
     */
    static int getMetaDataInt(Context context, String name, int defaultValue) {
        int intValue = defaultValue;
        ApplicationInfo info = getPackageApplicationInfo(context, PackageManager.GET_META_DATA);

        if (info != null && info.metaData != null) {
            intValue = info.metaData.getInt(name, defaultValue);
        }

        return intValue;
    }

    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Returns null instead of throwing when the package manager does not know the package name.
     */
    static ApplicationInfo getPackageApplicationInfo(Context context, int flags) {
        ApplicationInfo info;

        try {
            PackageManager packageManager = context.getPackageManager();
            info = packageManager.getApplicationInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        return info;
    }

    /**
     * Accepts numeric text or any Number. For example, "1.5" gives 1.5, "abc" is logged and gives
     * null, and a Boolean gives null without logging.
     */
    public static Double toDouble(Object value) {
        try {
            if (value instanceof String) {
                return Double.valueOf((String)value);
            } else if (value instanceof Number) {
                return ((Number)value).doubleValue();
            }
        } catch (NumberFormatException e) {
            SdkLogger.logError("Failed to convert to Double. Value was:" + value);
        }

        return null;
    }

    /**
     * Converts ISO text such as the createIsoFormat pattern produces into the 17-digit compact
     * form of createCompactFormat, with both read and written in UTC.
     */
    public static String reformatTimestamp(String value) {
        Date date = parseIsoDate(value);
        return createCompactFormat().format(date);
    }

    public static String formatIsoDate(Date value) {
        return createIsoFormat().format(value);
    }

    static ExecutorService newFixedThreadPool(int nThreads, String name) {
        return Executors.newFixedThreadPool(nThreads, new NamedThreadFactory(name));
    }

    /**
     * Wraps each task so that any Throwable escaping it is passed to ReproAssert.fail rather than
     * ending the worker thread silently.
     */
    private static class NamedThreadFactory implements ThreadFactory {

        final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        final String namePrefix;

        NamedThreadFactory(String name) {
            namePrefix = name;
        }

        @Override
        public Thread newThread(final Runnable r) {
            Thread t = defaultFactory.newThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } catch (Throwable e) {
                        ReproAssert.fail("uncaught exception in ExecutorService", e);
                    }
                }
            });
            // Keeps the default name as a suffix; for example, a name of "x" and a default name of
            // "pool-1-thread-1" give "x.pool-1-thread-1".
            t.setName(namePrefix + "." + t.getName());
            return t;
        }
    }

    public static JSONObject readJson(InputStream is) {
        try {
            // The \A delimiter matches only at the start of input, so the whole stream comes back
            // as one token. An empty stream leaves the buffer empty, the JSONObject constructor
            // throws, and null is returned.
            Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
            StringBuffer sb = new StringBuffer();
            while (s.hasNext()) {
                sb.append(s.next());
            }
            s.close();

            return new JSONObject(sb.toString());
        } catch (Exception ex) {
            SdkLogger.logDebug("failed to load JSON", ex);
        }

        return null;
    }

    static void setApplication(Application application) {
        synchronized (applicationLock) {
            ReproUtils.application = application;
        }
    }

    /**
     * Deletes the children before the directory itself, because File.delete only removes an empty
     * directory. A missing path is only logged.
     */
    public static void deleteRecursively(File path) {

        if (path == null) {
            ReproAssert.fail("target file should not be null");
            return;
        }

        if (!path.exists()) {
            SdkLogger.logVerbose("fileOrDirectory " + path.getName() + " does not exist.");
            return;
        }

        if (path.isDirectory()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
        }

        if (path.delete()) {
            SdkLogger.logVerbose("Deleted: " + path.getName());
        } else {
            // A second attempt is made before the failure is reported.
            if (path.delete()) {
                SdkLogger.logVerbose("Deleted: " + path.getName());
            } else {
                ReproAssert.fail("Failed to delete: " + path.getName());
            }
        }
    }

    /**
     * FileWriter truncates or creates the file. When readOnly is true the file is marked read-only
     * after writing, and a failure to do so is only logged. Writing again to a file already marked
     * read-only makes the FileWriter constructor throw IOException.
     */
    public static void writeJsonFile(JSONObject json, File file, boolean readOnly) throws IOException {

        FileWriter writer = new FileWriter(file);
        try {
            writer.write(json.toString());
        } finally {
            writer.close();
        }

        if (readOnly) {
            boolean success;
            synchronized (fileLock) {
                success = file.setReadOnly();
            }
            if (!success) {
                SdkLogger.logWarning("could not set " + file.getName() + "to read only");
                return;
            }
        }
    }

    /**
     * Uses mkdir, so only the last path component is created. It returns true when the directory
     * already exists or was just made, and false when there is no Application or mkdir fails.
     */
    static boolean createBaseDirectory() {

        Context app = getApplication();
        if (app == null) {
            ReproAssert.fail("app should not be null");
            return false;
        }

        baseDir = new File(app.getFilesDir(), "io.repro.android");

        if (!baseDir.exists()) {
            boolean madeDir = baseDir.mkdir();
            if (!madeDir) {
                SdkLogger.logError("Failed to create base directory");
                return false;
            }
        }

        return true;
    }

    static boolean getMetaDataBoolean(Context context, String name, boolean defaultValue) {
        boolean bValue = defaultValue;
        ApplicationInfo info = getPackageApplicationInfo(context, PackageManager.GET_META_DATA);

        if (info != null && info.metaData != null) {
            bValue = info.metaData.getBoolean(name, defaultValue);
        }

        return bValue;
    }

    /**
     * Rejects null, NaN and both infinities, logging which case applied; every finite value
     * passes.
     */
    public static boolean isValidDouble(Double value) {
        boolean isValid = true;
        if (value == null) {
            isValid = false;
            SdkLogger.logWarning("Passed Value was null");
        } else if (Double.isNaN(value)) {
            isValid = false;
            SdkLogger.logWarning("Passed Value was NaN");
        } else if (Double.isInfinite(value)) {
            isValid = false;
            SdkLogger.logWarning("Passed Value was Infinity.");
        }
        return isValid;
    }

    /**
     * Two nulls are equal. Otherwise first.equals decides, so the result depends on the argument
     * order only if equals is asymmetric.
     */
    public static boolean equalsNullSafe(Object first, Object second) {
        if (first == null) {
            return second == null;
        } else {
            return first.equals(second);
        }
    }

    static String getMetaDataString(Context context, String name, String defaultValue) {
        String strValue = defaultValue;
        ApplicationInfo info = getPackageApplicationInfo(context, PackageManager.GET_META_DATA);

        if (info != null && info.metaData != null) {
            strValue = info.metaData.getString(name, defaultValue);
        }

        return strValue;
    }

    /**
     * readLine drops line terminators, so lines are joined with nothing between them: "a\nb"
     * becomes "ab". A null stream gives "", and on an IOException the text read so far is
     * returned.
     */
    public static String readStream(InputStream inputStream) {
        if (inputStream == null) {
            return "";
        }

        StringBuffer stringBuffer = new StringBuffer();
        String line;
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = reader.readLine()) != null) {
                stringBuffer.append(line);
            }

        } catch (IOException e) {
            SdkLogger.logError(e.getLocalizedMessage());
        }

        return stringBuffer.toString();
    }

    public static String formatCompactTimestamp(Date date) {
        return createCompactFormat().format(date);
    }

    /**
     * Flattens the tree into a list of plain files only, with directories contributing just their
     * contents. A path that is not a readable directory makes listFiles return null and yields an
     * empty list.
     */
    static List<File> listFilesRecursive(File directory) {
        File[] contents = directory.listFiles();
        List<File> results = new ArrayList<>();
        if (contents == null || contents.length == 0) {
            return results;
        }

        for (File child : contents) {
            if (child.isDirectory()) {
                results.addAll(listFilesRecursive(child));
            } else {
                results.add(child);
            }
        }

        return results;
    }

    static boolean createPendingRecoveryDir() {
        // If baseDir is missing on disk, nothing is created, the field is left unchanged and true
        // is still returned.
        if (baseDir.exists()) {
            File directory = new File(baseDir.toString(), "pending_recovery");
            if (!directory.exists()) {
                boolean madeDir = directory.mkdir();
                if (!madeDir) {
                    SdkLogger.logError("Failed to create pending_recovery directory");
                    return false;
                }
            }
            setPendingRecoveryDir(directory);
        }
        return true;
    }

    // Checks the 8-4-4-4-12 hexadecimal layout with dashes at fixed positions
    public static boolean isUuid(String value) {
        if (value == null || value.length() != 36) {
            return false;
        }

        for (int i = 0; i < value.length(); i++) {
            // Indices 8, 13, 18 and 23 are the dash positions of the 36-character layout;
            // Character.digit with radix 16 accepts both upper- and lower-case hex letters.
            if (i == 8 || i == 13 || i == 18 || i == 23) {
                if (value.charAt(i) != '-') {
                    return false;
                }
            } else if (Character.digit(value.charAt(i), 16) == -1) {
                return false;
            }
        }

        return true;
    }

    public static ExecutorService newSingleThreadExecutor(String name) {
        return Executors.newSingleThreadExecutor(new NamedThreadFactory(name));
    }

    /**
     * Being static synchronized, this locks ReproUtils.class, the same monitor used by
     * createPendingUploadDir, the get*Dir methods and listPendingRecoveryDirs.
     */
    private static synchronized void setPendingRecoveryDir(File directory) {
        ReproUtils.pendingRecoveryDir = directory;
    }

    static boolean createPendingUploadDir() {
        synchronized (ReproUtils.class) {
            if (baseDir.exists()) {
                File directory = new File(baseDir.toString(), "pending_upload");

                if (!directory.exists()) {
                    boolean madeDir = directory.mkdir();
                    if (!madeDir) {
                        SdkLogger.logError("Failed to create pending_upload directory");
                        return false;
                    }
                }
                setPendingUploadDir(directory);
            }
            return true;
        }
    }

    /**
     * Expects RRGGBBAA order and moves the alpha pair to the front for Color.argb; for example,
     * "FF000080" gives r=255, g=0, b=0, a=128. Any length other than 8, or a non-hex pair, throws
     * NumberFormatException.
     */
    public static int parseColor(String colorString) {
        if (colorString.length() != 8) {
            throw new NumberFormatException("The format of customization color should be 8 digits in hexadecimal.");
        }
        int r = Integer.parseInt(colorString.substring(0, 2), 16);
        int g = Integer.parseInt(colorString.substring(2, 4), 16);
        int b = Integer.parseInt(colorString.substring(4, 6), 16);
        int a = Integer.parseInt(colorString.substring(6, 8), 16);
        return Color.argb(a, r, g, b);
    }

    // Falls back to ActivityThread via reflection when no Application has been set
    public static Application getApplication() {
        synchronized (applicationLock) {
            if (application == null) {
                try {
                    Class<?> atClass = Class.forName("android.app.ActivityThread");
                    Object at = atClass.getMethod("currentActivityThread").invoke(null);
                    // On success the result is cached in the field, so later calls skip
                    // reflection; on failure null is returned and the lookup is retried on the
                    // next call.
                    application = (Application) atClass.getMethod("getApplication").invoke(at);
                } catch (Throwable e) {
                    Log.e("Repro", "failed to get Application object.");
                }
            }
            return application;
        }
    }

    static synchronized void setPendingUploadDir(File directory) {
        pendingUploadDir = directory;
    }

    static ApplicationInfo getCurrentApplicationInfo() {
        Context context = ReproUtils.getApplication();
        if (context == null) {
            ReproAssert.fail("app should not be null");
            return null;
        }
        return context.getApplicationInfo();
    }

    /**
     * Returns null instead of throwing when the text does not match the ISO pattern.
     */
    public static Date parseIsoDate(String text) {
        try {
            return createIsoFormat().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A new instance is created per call because SimpleDateFormat is not thread-safe, so sharing
     * one across threads could corrupt results.
     */
    private static SimpleDateFormat createIsoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static Date parseCompactDate(String text) {
        try {
            return createCompactFormat().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * firstInstallTime is in milliseconds since the epoch; null is returned when the package
     * cannot be found.
     */
    static Date getInstallDate() {
        Context context = ReproUtils.getApplication();
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            SdkLogger.logVerbose("Failed to get install Date. error: ", e);
            return null;
        }
        return new Date(packageInfo.firstInstallTime);
    }

    /**
     * Only looks the directory up and never creates it; null when baseDir or the subdirectory is
     * missing.
     */
    static File getCrashReportsDir() {
        if (baseDir.exists()) {
            File directory = new File(baseDir.toString(), "crash_reports");
            if (directory.exists()) {
                return directory;
            }
        }
        return null;
    }

    static File getSessionsDir() {
        if (baseDir.exists()) {
            File directory = new File(baseDir.toString(), "sessions");
            if (directory.exists()) {
                return directory;
            }
        }
        return null;
    }

    static String getLocale() {
        Locale locale = Locale.getDefault();
        return locale != null ? locale.toString() : "";
    }

    static Bundle getMetaData() {
        Context context = ReproUtils.getApplication();
        if (context == null) {
            ReproAssert.fail("app should not be null");
            return null;
        }

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * When the field is null, this creates the base and recovery directories while holding the
     * class monitor. It can still return null if either creation fails.
     */
    static synchronized File getPendingRecoveryDir() {
        if (pendingRecoveryDir == null) {
            SdkLogger.logVerbose("pending_recovery doesn't exist for unknown reason. create it now to recover.");
            createBaseDirectory();
            createPendingRecoveryDir();
        }
        return pendingRecoveryDir;
    }

    static synchronized File getPendingUploadDir() {
        if (pendingUploadDir == null) {
            SdkLogger.logVerbose("pending_upload doesn't exist for unknown reason. create it now to recover.");
            createBaseDirectory();
            createPendingUploadDir();
        }
        return pendingUploadDir;
    }

    /**
     * Returns only the subdirectories, or null when the recovery directory was never set or no
     * longer exists on disk.
     */
    static File[] listPendingRecoveryDirs() {
        synchronized (ReproUtils.class) {
            File pendingRecoveryDir = ReproUtils.pendingRecoveryDir;
            if (pendingRecoveryDir == null || !pendingRecoveryDir.exists()) {
                return null;
            }

            return ReproUtils.pendingRecoveryDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
        }
    }

    private static SimpleDateFormat createCompactFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Stays true until markLaunched has stored the flag in the "io.repro.tracking" preferences.
     */
    static boolean isFirstLaunch() {
        Context context = getApplication();
        SharedPreferences pref = context.getSharedPreferences("io.repro.tracking", 0);
        return !pref.getBoolean(haveLaunchedKey, false);
    }

    /**
     * Both conditions must hold, so a first launch more than a week after installation is not
     * tracked.
     */
    public static boolean shouldTrackFirstLaunch() {
        return isFirstLaunch() && isInstalledRecently();
    }

    static boolean isInstalledRecently() {
        Date installDate = getInstallDate();
        if (installDate == null) {
            ReproAssert.fail("installDate should not be null");
            return false;
        }
        Date now = new Date();
        // The offset is 86400 × 1000 × 7 = 604,800,000 ms, which fits in an int. The install time
        // must fall strictly between one week ago and now.
        Date oneWeekAgo = new Date(System.currentTimeMillis() - 86400 * 1000 * 7);
        return installDate.after(oneWeekAgo) && installDate.before(now);
    }

    static void markLaunched() {
        Context context = getApplication();
        SharedPreferences pref = context.getSharedPreferences("io.repro.tracking", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(haveLaunchedKey, true);
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so
        // isFirstLaunch returns false right after this call.
        editor.apply();
    }
}
