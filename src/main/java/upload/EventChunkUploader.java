/*
 * Runs a background loop that uploads stored event files in chunks while the uploader's session
 * stays current. On each pass it waits uploadIntervalMs, checks opt-in and the session id,
 * rebuilds the session context, and bundles the files in chunkDir into an EventChunk. It POSTs the
 * chunk as JSON, deflated when compression is enabled. upload maps the HTTP outcome to an
 * UploadResult, and handleResult then deletes files or counts retries and decides whether the loop
 * goes on. The running flag is shared across threads through synchronized accessors, while
 * retryCount and hasExtras are changed only by private methods called from the loop.
 */
package upload;

import compression.Compressor;
import compression.ContextInfo;
import http.HttpClient;
import http.HttpRequest;
import io.repro.android.ConfigManager;
import io.repro.android.OptInManager;
import io.repro.android.ReproUtils;
import io.repro.android.SdkLogger;
import io.repro.android.Session;
import response.HttpResponse;
import storage.EventFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class EventChunkUploader {

    /**
     * Read anew before every sleep, so even the first upload waits one full interval.
     */
    public int uploadIntervalMs;
    private File chunkDir;
    private boolean running = false;
    private final ExecutorService executor = ReproUtils.newSingleThreadExecutor("io.repro.android.EventChunkUploader");
    /**
     * Passed unchanged into every EventChunk built by the loop.
     */
    private long serverTimeOffset;
    private String sessionId;
    /**
     * Counts DoNext results for chunks that carry a trigger id. Nothing in this class lowers it,
     * so the count builds up across chunks.
     */
    private int retryCount = 0;
    /**
     * Becomes true once a successful upload's context carried extras. After that, putExtras is
     * skipped on later passes.
     */
    private boolean hasExtras = false;

    /**
     * Because the check is retryCount > MAX_RETRY, counts 0, 1 and 2 each allow a retry. The
     * fourth DoNext, seen at count 3, stops the loop.
     */
    private final static int MAX_RETRY = 2;

    public EventChunkUploader(File chunkDir, int uploadIntervalMs, long serverTimeOffset, String sessionId) {
        this.chunkDir = chunkDir;
        this.uploadIntervalMs = uploadIntervalMs;
        this.serverTimeOffset = serverTimeOffset;
        this.sessionId = sessionId;
    }

    /**
     * Synchronized so the loop thread sees a false set from another thread at its next isRunning
     * check.
     */
    public synchronized void setRunning(boolean running) {
        this.running = running;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Returns at once; running becomes true only when the task starts on the executor thread, so
     * isRunning can still be false right after this call.
     */
    public void start() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                setRunning(true);
                while (isRunning()) {
                    try {
                        Thread.sleep(uploadIntervalMs);
                    } catch (InterruptedException e) {
                        SdkLogger.logDebug("EventChunkUploader: interrupted when waiting for next upload interval", e);
                        setRunning(false);
                        return;
                    }
                    // Each early stop sets running to false and returns, so the "finished all
                    // uploads" log appears only when the loop ends through its while check.
                    if (!OptInManager.isOptedIn()) {
                        SdkLogger.logVerbose("EventChunkUploader: user opted out.");
                        setRunning(false);
                        return;
                    }
                    // The uploader stays bound to the session id it was built with and stops once
                    // that id differs from ConfigManager.getSessionId().
                    if (!sessionId.equals(ConfigManager.getSessionId())) {
                        SdkLogger.logVerbose("EventChunkUploader: runs on another session. This Uploader Session ID: " + sessionId +
                                " Config's Session ID: + " + ConfigManager.getSessionId());
                        setRunning(false);
                        return;
                    }

                    // The context is rebuilt on every pass. Extras are added before the null
                    // check, which is safe only because putExtras is guarded by context != null.
                    JSONObject context = Session.buildSessionContext(sessionId);
                    if (!hasExtras && context != null) {
                        putExtras(context);
                    }
                    if (context == null) {
                        SdkLogger.logVerbose("EventChunkUploader: context json object was null.");
                        setRunning(false);
                        return;
                    }
                    // This only refreshes an existing context.json; a missing file is not created.
                    writeContextFile(context);

                    // An empty or unreadable directory ends the loop, so the uploader stops once
                    // every chunk has been deleted.
                    File[] files = EventFiles.list(chunkDir);
                    if (files == null || files.length == 0) {
                        SdkLogger.logVerbose("EventChunkUploader: there are no event files, stop uploading.");
                        setRunning(false);
                        return;
                    }
                    EventChunk chunk = new EventChunk(files, context, serverTimeOffset);
                    JSONObject contents = chunk.toJson();
                    UploadResult result;
                    if (chunk.isValid() && contents != null) {
                        String contentString = contents.toString();
                        // The limit is on the UTF-8 byte length of the uncompressed JSON, 1048576
                        // bytes. A chunk over the limit counts as Failed, so its files are dropped
                        // instead of being retried forever.
                        if (contentString.getBytes(StandardCharsets.UTF_8).length <= 1048576L) {
                            result = upload(contentString);
                        } else {
                            SdkLogger.logVerbose("EventChunkUploader: Event chunk size exceeds 1 MB.");
                            result = UploadResult.Failed;
                        }
                    } else {
                        result = UploadResult.Failed;
                    }
                    handleResult(result, chunk.hasTriggerId, contents, files);
                }
                SdkLogger.logVerbose("EventChunkUploader: finished all uploads");
            }
        });
    }

    /**
     * Succeeded can only come from upload, which runs only when contents is non-null, so the
     * optJSONObject call below has a value to read.
     */
    private void handleResult(UploadResult result, boolean hasTriggerId, JSONObject contents, File[] files) {
        switch (result) {
            case Succeeded:
                JSONObject context = contents.optJSONObject("context");
                if (context != null && context.has("extras")) {
                    hasExtras = true;
                }
                // falls through: uploaded files are removed the same way as rejected ones
            case Failed:
                // With a trigger id, a terminal result stops the loop and deletes all of chunkDir.
                // Otherwise only this chunk's files are deleted and the loop goes on.
                if (hasTriggerId) {
                    setRunning(false);
                    ReproUtils.deleteRecursively(chunkDir);
                    return;
                }
                // Without a trigger id, only this chunk's files go away, and the next pass picks
                // up whatever files remain.
                for (File f : files) {
                    ReproUtils.deleteRecursively(f);
                }
            break;
            // Without a trigger id, DoNext deletes nothing and sets no limit, so the same files
            // are sent again next interval.
            case DoNext:
                if (hasTriggerId) {
                    SdkLogger.logVerbose("EventChunkUploader: retry count " + retryCount);
                    if (retryCount > MAX_RETRY) {
                        SdkLogger.logVerbose("EventChunkUploader: reached max retry count.");
                        setRunning(false);
                    } else {
                        SdkLogger.logVerbose("EventChunkUploader: will retry");
                        retryCount++;
                    }
                }
            break;
        }
    }

    /**
     * Overwrites the context file with the fresh context and tries one more time if the first
     * write fails. A second failure is only logged, and the upload goes ahead anyway.
     */
    private void writeContextFile(JSONObject context) {
        File contextFile = new File(chunkDir, "context.json");
        if (!contextFile.exists()) {
            SdkLogger.logVerbose("EventChunkUploader: context json doesn't exist");
            return;
        }

        try {
            ReproUtils.writeJsonFile(context, contextFile, false);
        } catch (IOException e) {
            SdkLogger.logDebug("EventChunkUploader: failed write context information to file for the first time.", e);
            try {
                ReproUtils.writeJsonFile(context, contextFile, false);
            } catch (IOException ex) {
                SdkLogger.logDebug("EventChunkUploader: failed write context information to file for the second time.", ex);
            }
        }
    }

    /**
     * Double-brace initialization builds an anonymous HashMap subclass, and the token is read from
     * ConfigManager on each call.
     */
    private Map<String, String> headers() {
        return new HashMap<String, String>() {{
            put("X-Repro-SDK-Token", ConfigManager.getToken());
        }};
    }

    private Map<String, String> compressedHeaders() {
        return new HashMap<String, String>() {{
            put("X-Repro-SDK-Token", ConfigManager.getToken());
            put("Content-Encoding", "deflate");
        }};
    }

    private Map<String, String> jsonHeaders() {
        return new HashMap<String, String>() {{
            put("Content-Type", "application/json");
        }};
    }

    /**
     * Returns null when Compressor.deflate yields null, and upload then falls back to the plain
     * request. On success the body is the deflated bytes, and the URL carries a compression-method
     * query parameter.
     */
    private HttpRequest buildCompressedRequest(String contents) {
        byte[] data = Compressor.deflate(contents);
        if (data == null) {
            SdkLogger.logVerbose("Failed to compress the data. Will upload in plain text.");
            return null;
        }
        return new HttpRequest.Builder(HttpRequest.Method.POST, ConfigManager.urls.getEventChunkUrl() + "?compression-method=deflate")
                .headers(compressedHeaders())
                .addHeaders(jsonHeaders())
                .body(data)
                .connectTimeout(15000)
                .readTimeout(15000)
                .build();
    }

    private HttpRequest buildRequest(String contents) {
        return new HttpRequest.Builder(HttpRequest.Method.POST, ConfigManager.urls.getEventChunkUrl())
                .headers(headers())
                .addHeaders(jsonHeaders())
                .body(contents)
                .connectTimeout(15000)
                .readTimeout(15000)
                .build();
    }

    /**
     * 429 and any 5xx code are treated as temporary. For example, 503 gives true and 404 gives
     * false.
     */
    private boolean isRetryableStatus(int status) {
        return status == 429 || (status >= 500 && status < 600);
    }

    /**
     * Exceptions and a null response become DoNext. The order of the status checks matters: 429 is
     * caught as retryable before the 4xx range, which would otherwise make it Failed. Codes
     * outside 2xx, 4xx and 5xx, such as 302, fall through to DoNext.
     */
    private UploadResult upload(String contents) {
        SdkLogger.logVerbose("EventChunkUploader: start uploading.");
        HttpResponse response;
        try {
            HttpClient connection = new HttpClient();
            // When compression is enabled but yields null, the plain request is sent instead of
            // dropping the upload.
            if (ConfigManager.isDataCompressionEnabled()) {
                HttpRequest compressedReq = buildCompressedRequest(contents);
                if (compressedReq != null) {
                    response = connection.execute(compressedReq, 15000L, true);
                } else {
                    response = connection.execute(buildRequest(contents), 15000L, false);
                }
            } else {
                response = connection.execute(buildRequest(contents), 15000L, false);
            }
        } catch (IOException | IllegalStateException e) {
            SdkLogger.logDebug("EventChunkUploader: get IOException or IllegalStateException error, will retry", e);
            return UploadResult.DoNext;
        }
        if (response == null) {
            SdkLogger.logVerbose("EventChunkUploader: response is null");
            return UploadResult.DoNext;
        }
        int status = response.statusCode();
        if (isRetryableStatus(status)) {
            SdkLogger.logVerbose("EventChunkUploader: failed to upload. will retry. status code: " + status);
            return UploadResult.DoNext;
        } 
        if (status >= 200 && status < 300) {
            SdkLogger.logVerbose("EventChunkUploader: succeeded to upload");
            return UploadResult.Succeeded;
        }
        if (status >= 400 && status < 500) {
            SdkLogger.logVerbose("EventChunkUploader: failed to upload. status code: " + status);
            return UploadResult.Failed;
        }
        SdkLogger.logVerbose("returned invalid status: " + status);
        return UploadResult.DoNext;
    }

    /**
     * Only non-null values are copied in, and the "extras" key is added only when at least one
     * value is present. A JSONException is logged, and the context is left without the extras key.
     */
    private void putExtras(JSONObject context) {
        try {
            JSONObject extras = new JSONObject();
            String googleAdId = ContextInfo.getGoogleAdId();
            if (googleAdId != null) {
                extras.put(ContextInfo.KEY_GOOGLE_AD_ID, googleAdId);
            }
            String installReferrer = ContextInfo.getInstallReferrer();
            if (installReferrer != null) {
                extras.put(ContextInfo.KEY_INSTALL_REFERRER, installReferrer);
            }
            String firebaseAppId = ContextInfo.getFirebaseAppId();
            if (firebaseAppId != null) {
                extras.put(ContextInfo.KEY_FIREBASE_APP_ID, firebaseAppId);
            }
            String firebaseInstanceId = ContextInfo.getFirebaseInstanceId();
            if (firebaseInstanceId != null) {
                extras.put(ContextInfo.KEY_FIREBASE_INSTANCE_ID, firebaseInstanceId);
            }
            if (extras.length() != 0) {
                context.put("extras", extras);
            }
        } catch (JSONException e) {
            SdkLogger.logError("EventChunkUploader#putExtras: Failed to put extras into the context. " + e.getMessage());
        }
    }

    /**
     * Succeeded and Failed are final for a chunk, so its files are deleted. DoNext keeps the files
     * for another attempt.
     */
    enum UploadResult {
        Succeeded,
        Failed,
        DoNext,
    }
}
