/*
 * Migrates files left in the old storage layout on a background single-thread executor.
 * sortLegacyFiles() first trims the sessions directory to the last five entries by name. It then
 * moves at most one valid JSON clip per session directory into the pending-upload directory under
 * a legacy_clip_ prefix, which FileUploader.resolveUrl maps to the legacy clip URL. Finally it
 * deletes the whole sessions directory and the crash reports directory.
 */
package io.repro.android;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

class LegacyFileSorter {

    private static final ExecutorService executor = ReproUtils.newSingleThreadExecutor("io.repro.android.LegacyFileSorter");

    private static boolean isValidJsonFile(File file) {
        JSONObject json;
        try {
            json = ReproUtils.readJson(new FileInputStream(file));
        } catch (Exception e) {
            ReproAssert.fail("LegacyFileSorter: failed to load json: " + file.getName());
            return false;
        }
        return json != null;
    }

    /**
     * Returns the text after the last dot, or the whole name if there is none; "a.b.json" gives
     * "json", and a dotless name is compared whole.
     */
    private static String getExtension(File file) {
        String name = file.getName();
        int position = name.lastIndexOf(".");
        if (position == -1) {
            return name;
        } else {
            return name.substring(position + 1, name.length());
        }
    }

    /**
     * Deletes an empty session directory, and every file that is not .json or that sits in a
     * movieEvents directory. Of the remaining files, the last one listed is the candidate; it is
     * returned only if it parses as JSON, otherwise it is deleted. Earlier candidates are left in
     * place and go when the sessions directory is removed.
     */
    private static File pickLegacyFile(File file) {
        List<File> files = ReproUtils.listFilesRecursive(file);

        if (files.size() == 0) {
            ReproUtils.deleteRecursively(file);
            return null;
        }

        File legacyFile = null;
        for (File f : files) {
            if (!getExtension(f).equals("json")
                    || !isNotMovieEvent(f)) {
                ReproUtils.deleteRecursively(f);
            } else {
                legacyFile = f;
            }
        }
        if (legacyFile != null) {
            if (isValidJsonFile(legacyFile)) {
                return legacyFile;
            }
            ReproUtils.deleteRecursively(legacyFile);
        }
        return null;
    }

    private static boolean hasLegacyCrashReports() {
        return ReproUtils.getCrashReportsDir() != null;
    }

    private static boolean hasLegacySessions() {
        return ReproUtils.getSessionsDir() != null;
    }

    /**
     * True unless the absolute path ends with /movieEvents/<name>.json; for example
     * .../movieEvents/a.json gives false.
     */
    private static boolean isNotMovieEvent(File file) {
        return !file.getAbsolutePath().matches(".*/movieEvents/([^/]+?)\\.json$");
    }

    /**
     * Clips must be renamed out before the sessions directory is deleted below; a clip whose
     * rename fails is logged and then deleted with that directory.
     */
    private static void moveLegacyClips() {
        if (!hasLegacySessions()) {
            SdkLogger.logVerbose("LegacyFileSorter: there are no legacy clips and log files.");
            return;
        }

        trimSessions();

        for (File file : collectLegacyClips()) {
            File dest = new File(ReproUtils.getPendingUploadDir(), "legacy_clip_" + file.getName());
            if (file.renameTo(dest)) {
                SdkLogger.logVerbose("LegacyFileSorter: Succeeded to rename legacy clip file to pending_upload dir: " + file.getName());
            } else {
                SdkLogger.logVerbose("LegacyFileSorter: Failed to rename legacy clip file to pending_upload dir: " + file.getName());
            }
        }

        SdkLogger.logVerbose("LegacyFileSorter: will delete legacy session dirs and files.");
        ReproUtils.deleteRecursively(ReproUtils.getSessionsDir());
    }

    /**
     * Sorts by path name and deletes all but the last five; for example, eight entries lose the
     * first three. Five or fewer leaves everything.
     */
    private static void trimSessions() {
        File sessionDir = ReproUtils.getSessionsDir();
        if (sessionDir == null) {
            SdkLogger.logVerbose("LegacyFileSorter: session directory doesn't exist");
            return;
        }
        File[] sessions = sessionDir.listFiles();

        final int allowedNumberOfSession = 5;
        if (sessions == null || sessions.length <= allowedNumberOfSession) {
            return;
        }

        Arrays.sort(sessions);
        for (int i = 0; i < sessions.length - allowedNumberOfSession; ++i) {
            SdkLogger.logVerbose("LegacyFileSorter: delete excessive session: " + sessions[i]);
            ReproUtils.deleteRecursively(sessions[i]);
        }
    }

    private static void deleteCrashReports() {
        if (!hasLegacyCrashReports()) {
            SdkLogger.logVerbose("LegacyFileSorter: there are no legacy crash reports.");
            return;
        }
        SdkLogger.logVerbose("LegacyFileSorter: will delete crash reports.");
        ReproUtils.deleteRecursively(ReproUtils.getCrashReportsDir());
    }

    /**
     * Plain files lying directly under the sessions directory are skipped.
     */
    private static List<File> collectLegacyClips() {
        List<File> result = new ArrayList<>();

        File sessionDir = ReproUtils.getSessionsDir();
        if (sessionDir == null) {
            SdkLogger.logVerbose("LegacyFileSorter: session directory doesn't exist");
            return result;
        }

        File[] sessions = sessionDir.listFiles();

        if (sessions == null || sessions.length == 0) {
            return result;
        }

        Arrays.sort(sessions);
        for (File session : sessions) {
            if (session.isFile()) {
                continue;
            }
            File clip = pickLegacyFile(session);
            if (clip != null) {
                result.add(clip);
            }
        }

        return result;
    }

    /**
     * Both steps run in this order inside one task on the executor.
     */
    static void sortLegacyFiles() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                moveLegacyClips();
                deleteCrashReports();
            }
        });
    }
}
