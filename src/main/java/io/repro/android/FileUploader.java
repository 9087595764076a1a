/*
 * Drains the pending-upload directory on one background thread, posting each file to a URL chosen
 * by its name prefix and deleting it once the server has answered. start() launches a loop that
 * asks nextFileToUpload() for a file, checks opt-in and size, calls upload(), and passes its
 * UploadResult to handleResult(), which either deletes the file or waits before another attempt. A
 * lock-guarded running flag lets start() refuse a second loop and lets handleResult() or
 * waitBeforeRetry() end the current one. retryCount counts consecutive retries and is only touched
 * from the loop thread.
 */
package io.repro.android;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import http.HttpClient;
import http.HttpRequest;
import response.HttpResponse;
import org.json.JSONObject;

public class FileUploader {

    /**
     * Guards running, which start() reads on the caller's thread while the loop changes it on the
     * executor thread.
     */
    private static final Object lock = new Object();
    private static boolean running;
    /**
     * Single-thread executor, so queued loop bodies run one after another and files are sent one
     * at a time.
     */
    private static final ExecutorService executor = ReproUtils.newSingleThreadExecutor("io.repro.android.FileUploader");
    /**
     * Consecutive NeedRetry results in the current run; reset by any DoNext, by giving up, or by
     * an interrupt.
     */
    private static int retryCount = 0;

    /**
     * DoNext means the file is finished with (sent, rejected or unusable) and gets deleted;
     * NeedRetry keeps it on disk for another attempt.
     */
    enum UploadResult {
        DoNext,
        NeedRetry
    }

    /**
     * Sends the file's bytes unchanged as the body; the Content-Encoding header and
     * compression-method query mark them as deflate-compressed. Returns null when the file can't
     * be read, which upload() turns into DoNext.
     */
    private static HttpRequest createDeflateRequest(String url, File file) {
        byte[] body = readFileBytes(file);
        if (body == null) {
            return null;
        }
        return new HttpRequest.Builder(HttpRequest.Method.POST, url + "?compression-method=deflate")
                .headers(deflateHeaders())
                .addHeaders(jsonHeaders())
                .body(body)
                .connectTimeout(15000)
                .readTimeout(15000)
                .build();
    }

    /**
     * Body is the re-serialized JSON with the token header and no compression headers.
     */
    private static HttpRequest createJsonRequest(String url, String json) {
        return new HttpRequest.Builder(HttpRequest.Method.POST, url)
                .headers(authHeaders())
                .addHeaders(jsonHeaders())
                .body(json)
                .connectTimeout(15000)
                .readTimeout(15000)
                .build();
    }

    /**
     * Expects files sorted oldest first, so removing index 0 deletes the oldest. Example: 23 files
     * give removeCount 3, deleting the three oldest and returning 20; with 20 or fewer removeCount
     * is zero or negative and nothing is removed.
     */
    private static List<File> trimExcessFiles(File[] files) {
        if (files == null || files.length == 0) {
            return null;
        }
        List<File> list = new ArrayList<>(Arrays.asList(files));

        int removeCount = list.size() - 20;
        for (int i = 0; i < removeCount; ++i) {
            File deletedFile = list.remove(0);
            String logMessage;
            if (deletedFile != null) {
                ReproUtils.deleteRecursively(deletedFile);
                logMessage = "FileUploader: deleted excessive file, file name: " + deletedFile.getName();
            } else {
                logMessage = "FileUploader: deleted excessive file, but file was null.";
            }
            SdkLogger.logVerbose(logMessage);
        }
        return list;
    }

    /**
     * 429 and any 5xx such as 503 count as temporary; every other code, 4xx included, ends the
     * file's attempts.
     */
    private static boolean isRetryableStatus(int statusCode) {
        return statusCode == 429 || (statusCode >= 500 && statusCode < 600);
    }

    /**
     * Retry trace: retryCount 0, 1 and 2 each pass the check, wait 10 seconds and increment, so
     * the fourth NeedRetry in a row sees 3 and stops the loop. The file stays on disk in that case
     * and is picked up again by a later start().
     */
    private static void handleResult(File file, UploadResult result) {
        switch (result) {
            case DoNext:
                ReproUtils.deleteRecursively(file);
                retryCount = 0;
                break;
            case NeedRetry:
                SdkLogger.logVerbose("FileUploader: retry count " + retryCount);
                if (retryCount > 2) {
                    SdkLogger.logVerbose("FileUploader: reached max in succession retry count.");
                    setRunning(false);
                    retryCount = 0;
                    break;
                }
                SdkLogger.logVerbose("FileUploader: will retry " + file.getName());
                waitBeforeRetry();
                break;
            default:
                ReproAssert.fail("FileUploader: got invalid result.");
                ReproUtils.deleteRecursively(file);
        }
    }

    private static void setRunning(boolean running) {
        synchronized (lock) {
            FileUploader.running = running;
        }
    }

    /**
     * The prefixes don't overlap, so check order doesn't matter. A name matching none reaches the
     * null return, which upload() turns into DoNext, deleting the file unsent.
     */
    private static String resolveUrl(File file) {
        String fileName = file.getName();
        if (fileName.startsWith("legacy_clip")) {
            return ConfigManager.urls.getLegacyClipUrl();
        }
        if (fileName.startsWith("crash")) {
            return ConfigManager.urls.getCrashReportUrl();
        }
        if (fileName.startsWith("event_chunk")) {
            return ConfigManager.urls.getEventChunkUrl();
        }
        if (fileName.startsWith("log")) {
            return ConfigManager.urls.getLogUrl();
        }
        ReproAssert.fail("FileUploader: unknown file name: " + fileName);
        return null;
    }

    /**
     * A new map is built on each call, so the current token is read every time.
     */
    private static Map<String, String> authHeaders() {
        return new HashMap<String, String>() {{
            put("X-Repro-SDK-Token", ConfigManager.getToken());
        }};
    }

    private static Map<String, String> deflateHeaders() {
        return new HashMap<String, String>() {{
            put("X-Repro-SDK-Token", ConfigManager.getToken());
            put("Content-Encoding", "deflate");
        }};
    }

    /**
     * The limit is 1024 * 1024 = 1,048,576 bytes inclusive; a larger file gets DoNext in start()
     * and is deleted without any request. A null file also fails.
     */
    private static boolean isFileSizeOk(File file) {
        if (file == null) {
            return false;
        }

        boolean isFileSizeOk = file.length() <= (1024 * 1024);
        if (!isFileSizeOk) {
            SdkLogger.logVerbose("FileUploader: delete file because file size is over 1MB");
        }

        return isFileSizeOk;
    }

    private static Map<String, String> jsonHeaders() {
        return new HashMap<String, String>() {{
            put("Content-Type", "application/json");
        }};
    }

    /**
     * A missing file, or a null result from readJson, leads upload() to return DoNext.
     */
    private static JSONObject loadJson(File file) {
        try {
            return ReproUtils.readJson(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            SdkLogger.logVerbose("FileUploader: failed to load json.", e);
            return null;
        }
    }

    private static boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    /**
     * Reads the whole file into memory in 8 KiB chunks; files reaching here through upload() have
     * passed the 1 MiB size check. Returns null for a null, missing or non-regular file or on a
     * read error.
     */
    private static byte[] readFileBytes(File file) {
        if (file == null || (!file.exists()) || (!file.isFile())) {
            SdkLogger.logVerbose("FileUploader: invalid file specified " + file);
            return null;
        }

        BufferedInputStream is = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] bytes = null;
        try {
            is = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            bytes = baos.toByteArray();
        } catch (IOException e) {
            bytes = null;
            SdkLogger.logVerbose("FileUploader: failed to read the compressed file.", e);
        } finally {
            // A failure while closing is only logged; bytes already read are still returned.
            try {
                if (is != null) {
                    is.close();
                }
                baos.close();
            } catch (IOException  ioe) {
                SdkLogger.logVerbose("FileUploader: failed to close the input/output stream", ioe);
            }
        }

        return bytes;
    }

    /**
     * Checks run in order: no URL or unreadable content gives DoNext; a thrown IOException or
     * IllegalStateException, a null response or a retryable status gives NeedRetry; any other
     * response, success or not, gives DoNext and the file is deleted.
     */
    private static UploadResult upload(File file) {
        String url = resolveUrl(file);
        if (url == null) {
            SdkLogger.logVerbose("FileUploader: delete file because url is null: file name: " + file.getName());
            return UploadResult.DoNext;
        }

        HttpRequest request;
        boolean useHttps;
        // The .deflate suffix decides both the body form and the flag passed to execute: true
        // here, false for JSON.
        if (file.getName().endsWith(".deflate")) {
            request = createDeflateRequest(url, file);
            useHttps = true;
            if (request == null) {
                return UploadResult.DoNext;
            }
        } else {
            JSONObject json = loadJson(file);
            if (json == null) {
                return UploadResult.DoNext;
            }
            request = createJsonRequest(url, json.toString());
            useHttps = false;
        }

        SdkLogger.logVerbose("FileUploader: request url: " + url);
        final HttpClient client = new HttpClient();
        final HttpResponse response;
        try {
            response = client.execute(request, 15000L, useHttps);
        } catch (IOException | IllegalStateException exception) {
            SdkLogger.logVerbose("FileUploader: get IOException or IllegalStateException error, will retry", exception);
            return UploadResult.NeedRetry;
        }
        if (response == null) {
            SdkLogger.logVerbose("FileUploader: response is null");
            return UploadResult.NeedRetry;
        }

        int statusCode = response.statusCode();
        if (isRetryableStatus(statusCode)) {
            SdkLogger.logVerbose("FileUploader: failed to upload. will retry. status code: " + statusCode);
            return UploadResult.NeedRetry;
        }

        // Only the log text differs between 2xx and other non-retryable codes.
        String resultMessage = statusCode >= 200 && statusCode < 300 ?
                "FileUploader: succeeded to upload" : "FileUploader: failed to upload. status code: " + statusCode;
        SdkLogger.logVerbose(resultMessage);
        return UploadResult.DoNext;
    }

    /**
     * listPendingFiles returns oldest first. After trimming to 20, the scan goes from newest down
     * and returns the first file whose canWrite() is false, skipping writable ones. Returns null
     * when none qualifies, which ends the loop.
     */
    private static File nextFileToUpload() {
        File[] fileArray = listPendingFiles();
        if (fileArray == null || fileArray.length == 0) {
            return null;
        }
        List<File> files = trimExcessFiles(fileArray);
        if (files == null) {
            return null;
        }
        for (int i = files.size() - 1; i >= 0; --i) {
            File file = files.get(i);
            if (!file.canWrite()) {
                return file;
            }
        }
        return null;
    }

    private static File[] listPendingFiles() {
        final File dir = ReproUtils.getPendingUploadDir();
        if (dir == null) {
            SdkLogger.logVerbose("FileUploader: failed to get pending_upload for unknown reason.");
            return null;
        }
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            SdkLogger.logVerbose("FileUploader: pending upload file was 0.");
            return null;
        }
        // lastModified is read once per file before sorting, so the comparator sees fixed values
        // even if a file is touched mid-sort; a missing entry compares as equal.
        final Map<File, Long> modified = new HashMap<>();
        for (File file : files) {
            modified.put(file, file.lastModified());
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File fileOne, File fileTwo) {
                Long timeOne = modified.get(fileOne);
                Long timeTwo = modified.get(fileTwo);
                if (timeOne != null && timeTwo != null) {
                    return timeOne.compareTo(timeTwo);
                } else {
                    return 0;
                }
            }
        });
        return files;
    }

    /**
     * Returns at once if a loop is active; otherwise marks running before queuing the task, so a
     * start() call made in between sees it.
     */
    public static void start() {
        if (isRunning()) {
            SdkLogger.logVerbose("FileUploader: still running.");
            return;
        }
        setRunning(true);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                while (isRunning()) {
                    File file = nextFileToUpload();
                    if (file == null) {
                        setRunning(false);
                        return;
                    }

                    // Opt-in is checked before each file, so opting out stops the loop before the
                    // next upload.
                    if (!OptInManager.isOptedIn()) {
                        SdkLogger.logVerbose("FileUploader: end user opted out.");
                        setRunning(false);
                        return;
                    }

                    // Oversized files skip the network and go straight to DoNext, which deletes
                    // them.
                    handleResult(
                            file,
                            isFileSizeOk(file)
                                    ? upload(file)
                                    : UploadResult.DoNext);
                }
            }
        });
    }

    /**
     * The retry is counted only after a full 10-second sleep. An interrupt instead stops the loop
     * and clears the count, so the while condition in start() ends the run.
     */
    private static void waitBeforeRetry() {
        try {
            Thread.sleep(10000);
            ++retryCount;
        } catch (InterruptedException e) {
            SdkLogger.logVerbose("FileUploader: thread was interrupted while wait fo retry.", e);
            setRunning(false);
            retryCount = 0;
        }
    }
}
