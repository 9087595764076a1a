/*
 * Fetches the in-app message list over HTTP GET on a single-thread executor owned by the
 * singleton, either once or again and again at a configured interval. It hands the
 * "in_app_messages" array, or null on any failure, to a ResultListener together with the caller's
 * listener id. configure sets the destination URL, interval and identity, and it also replaces the
 * executor after stop has shut it down. The periodic loop watches the executor's shutdown state to
 * end, and the running flag keeps a second loop from starting. Each request builds its device, OS,
 * token and user query parameters afresh.
 */
package io.repro.android;

import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import http.HttpClient;
import http.HttpRequest;
import response.HttpResponse;

public class MessageListFetcher {

    public interface ResultListener {
        void onResult(JSONArray messages, String listenerId);
    }

    /**
     * Reused for every request made by this fetcher.
     */
    private final HttpClient httpClient = new HttpClient();
    private ExecutorService executor;
    /**
     * Volatile because it is set under the object lock in startPeriodicFetch but cleared by the
     * loop itself, either on the executor thread or on stop's thread when stop runs a dropped
     * loop.
     */
    private volatile boolean running = false;
    /**
     * These fields are set only by configure and read by tasks as they run; before configure,
     * destUrl is null (fetches fail early) and intervalMillis is 0.
     */
    private boolean isFirstLaunch;
    private String idfv;
    private String destUrl;
    private int intervalMillis;

    private static final MessageListFetcher INSTANCE = new MessageListFetcher();

    private MessageListFetcher() {
        executor = ReproUtils.newSingleThreadExecutor("io.repro.android.message_list_fetcher");
    }

    private HttpRequest buildRequest(int connectTimeoutMillis, int readTimeoutMillis,
                                 String url) {
        return new HttpRequest.Builder(HttpRequest.Method.GET, url)
                .connectTimeout(connectTimeoutMillis)
                .readTimeout(readTimeoutMillis)
                .build();
    }

    /**
     * Appends the query parameters to dest, keeping any already present. Values are read at
     * request time, so a changed token or user id applies to the next fetch.
     */
    private String buildUrl(String dest) {
        return Uri.parse(dest).buildUpon()
                .appendQueryParameter("idfv", DeviceIdProvider.getDeviceId())
                .appendQueryParameter("os", "android")
                .appendQueryParameter("os_version", Build.VERSION.RELEASE)
                .appendQueryParameter("sdk_version", "5.10.0")
                .appendQueryParameter("token", ConfigManager.getToken())
                .appendQueryParameter("user_annotation", ConfigManager.getUserId())
                .appendQueryParameter("is_first_launch",
                        String.valueOf(isFirstLaunch))
                .build().toString();
    }

    private JSONArray fetchMessageList() {

        if (destUrl == null || destUrl.isEmpty()) {
            ReproAssert.fail("Failed to fetch a message list: no dest url");
            return null;
        }

        // Connect and read timeouts are 3000 ms each, and 6100 ms is passed to execute, just over
        // their 6000 ms sum.
        final HttpRequest request = buildRequest(3000, 3000, buildUrl(destUrl));
        final HttpResponse response;
        try {
            // Transport errors and IllegalStateException become a null result with no log line
            // here; the caller then logs the generic failure.
            response = httpClient.execute(request, 6100, false);
        } catch (IOException|IllegalStateException ignored) {
            return null;
        }

        final JSONArray messageList = parseResponse(response);
        if (messageList != null) {
            SdkLogger.logDebug("Received a message list. " + extractIds(messageList));
        }
        return messageList;
    }

    /**
     * Builds a short id summary for the debug log. At the first element missing id or
     * variant_group_id it stops and returns what it has so far. Example:
     * [{id:"a",variant_group_id:"g"},{id:"b"}] gives [{"id":"a","variant_group_id":"g"}].
     */
    private String extractIds(JSONArray messagesArray){
        JSONArray messageIds = new JSONArray();
        for(int i = 0; i < messagesArray.length(); i++) {
            JSONObject messageObject = new JSONObject();
            try {
                messageObject.put("id", messagesArray.getJSONObject(i).getString("id"));
                messageObject.put("variant_group_id",
                        messagesArray.getJSONObject(i).getString("variant_group_id"));
            } catch(JSONException e){
                SdkLogger.logDebug("Received an invalid message list.");
                break;
            }
            messageIds.put(messageObject);
        }
        return messageIds.toString();
    }

    /**
     * Rejects, in this order, a null response, a non-2xx status, a null body, an empty body, and a
     * body that is not an object with an in_app_messages array; each case logs an error and
     * returns null. Example: status 204 passes the status check, but its empty body is rejected.
     */
    private JSONArray parseResponse(HttpResponse response) {
        String reason = null;
        if (response == null) {
            SdkLogger.logError("Failed to fetch a message list because " +
                    "its response is empty.");
            return null;
        } else if (response.statusCode() < 200 || response.statusCode() >= 300) {
            reason = "it returns error status. (" + response.statusCode() + ")";
        }
        if (reason != null) {
            SdkLogger.logError("Failed to fetch a message list because " +
                    reason);
            return null;
        }

        final byte[] rawBody = response.body();
        if (rawBody == null) {
            reason = "its response's byte is zero.";
        }
        if (reason != null) {
            SdkLogger.logError("Failed to fetch a message list because " + reason);
            return null;
        }

        final JSONArray messageList;
        // Decodes with the platform default charset, which is UTF-8 on Android.
        String body = new String(rawBody);
        if (body.isEmpty()) {
            SdkLogger.logError("Failed to fetch a message list because " +
                    "its response is empty.");
            return null;
        }

        try {
            messageList = new JSONObject(body).getJSONArray("in_app_messages");
        } catch (JSONException e) {
            SdkLogger.logError("Failed to fetch a message list because " +
                    "the response is invalid JSON string.");
            return null;
        }

        return messageList;
    }

    public static MessageListFetcher getInstance() {
        return INSTANCE;
    }

    private int getIntervalMillis() {
        return intervalMillis;
    }

    /**
     * On first launch only idfv counts; after that a non-empty user id is enough. Example:
     * isFirstLaunch false, idfv "" and user id "u1" returns false, so the fetch goes ahead.
     */
    private boolean hasNoIdentity() {
        final String userAnnotation = ConfigManager.getUserId();
        if (isFirstLaunch) {
            return idfv == null || idfv.isEmpty();
        } else {
            return (idfv == null || idfv.isEmpty())
                    && (userAnnotation == null || userAnnotation.isEmpty());
        }
    }

    /**
     * Checked after each sleep; an opt-out or any session state other than ACTIVE ends the
     * periodic loop instead of skipping one round.
     */
    private boolean shouldRefetch() {
        return OptInManager.isOptedIn()
                && Session.getState() == Session.SessionState.ACTIVE;
    }

    private void sleepInterval() throws InterruptedException {
        Thread.sleep(getIntervalMillis());
    }

    /**
     * Recreates the executor only when stop has shut it down. Being synchronized with the other
     * public methods keeps the swap from racing fetchOnce, startPeriodicFetch or stop.
     */
    public synchronized void configure(String destUrl,
                                       int intervalMillis,
                                       String idfv, boolean isFirstLaunch) {
        this.destUrl = destUrl;
        this.intervalMillis = intervalMillis;
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = ReproUtils.newSingleThreadExecutor(
                    "io.repro.android.message_list_fetcher");
        }
        this.isFirstLaunch = isFirstLaunch;
        this.idfv = idfv;
    }

    /**
     * The listener is called once, with null on failure. It runs on the caller's thread when the
     * executor is shut down, on stop's thread when stop drops the queued task, and on the executor
     * thread otherwise.
     */
    public synchronized void fetchOnce(final String listenerId, final ResultListener listener) {
        // Handled at once on this thread: the listener receives null before the log line is
        // written.
        if (executor.isShutdown() || executor.isTerminated()) {
            listener.onResult(null, listenerId);
            SdkLogger.logDebug("MessageListFetcher#fetchOnce: The Executor has already been shut down.");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (hasNoIdentity()) {
                    SdkLogger.logDebug("MessageListFetcher#fetchOnce: The Message List API was not " +
                            "called because the UserAnnotation and IDFV could not be obtained.");
                    listener.onResult(null, listenerId);
                    return;
                }
                JSONArray messageList = fetchMessageList();
                SdkLogger.logDebug(messageList == null
                        ? "Failed to fetch a message list."
                        : "Succeeded to fetch a message list.");
                listener.onResult(messageList, listenerId);
            }
        });
    }

    public synchronized void startPeriodicFetch(final String listenerId, final ResultListener listener) {
        if (executor.isShutdown() || executor.isTerminated()) {
            SdkLogger.logDebug("MessageListFetcher#start: The Executor has already been shut down.");
            return;
        }

        // Stays true until the loop exits, so a second call meanwhile only logs.
        if (running) {
            SdkLogger.logDebug("MessageListFetcher#start: The refetcher is already running");
            return;
        }

        running = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Sleeps before each fetch, so the first fetch comes one interval after start;
                // with intervalMillis 0 the sleep returns at once. A failed identity check waits
                // another interval. Shutdown, interruption or a false shouldRefetch end the loop.
                while (!executor.isTerminated() && !executor.isShutdown()) {
                    try {
                        sleepInterval();
                    } catch (InterruptedException e) {
                        SdkLogger.logDebug("MessageListFetcher#start: " +
                                "The sleep process has been interrupted.");
                        break;
                    }

                    if (!shouldRefetch()) {
                        break;
                    }

                    if (hasNoIdentity()) {
                        SdkLogger.logDebug("MessageListFetcher#start: " +
                                "The refetching task was skipped because the UserAnnotation " +
                                "and IDFV could not be obtained.");
                        continue;
                    }

                    JSONArray messageList = fetchMessageList();
                    SdkLogger.logDebug(messageList == null
                            ? "Failed to fetch a message list."
                            : "Succeeded to fetch a message list.");
                    // Called every round, with null when the fetch failed; a failure does not end
                    // the loop.
                    listener.onResult(messageList, listenerId);
                }
                running = false;
                SdkLogger.logDebug("MessageListFetcher#start: Periodic refetch was interrupted.");
            }
        });
    }

    /**
     * Blocks the caller for up to 1000 ms. shutdownNow interrupts the sleep, which ends the
     * periodic loop. A task that shutdownNow takes from the queue runs on the caller's thread, so a
     * queued periodic loop ends at once and clears running, and a queued fetchOnce still calls its
     * listener.
     */
    public synchronized void stop() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(1000L, TimeUnit.MILLISECONDS)) {
                for (Runnable dropped : executor.shutdownNow()) {
                    dropped.run();
                }
            }
        } catch(InterruptedException e) {
            // In this branch the tasks returned by shutdownNow are not run, unlike the timeout
            // branch, and a running loop's sleep is interrupted.
            executor.shutdownNow();
        }
    }
}
