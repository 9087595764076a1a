/*
 * Sends a PUT to the forwarder API on a background executor and retries only on access failures.
 * submit wraps the order and ids in a task from createRequestTask and hands it to the shared
 * executor. That task builds the URL with buildRequestUrl, calls sendRequest, and pauses by
 * retryDelay between attempts. sendRequest sorts every outcome into one of three ForwarderResult
 * values, and only AccessFailure keeps the loop going. Outcomes are only logged and never returned
 * to the caller of submit.
 */
package forwarder;

import android.net.Uri;

import http.HttpClient;
import http.HttpRequest;
import io.repro.android.ConfigManager;
import io.repro.android.Repro;
import io.repro.android.ReproAssert;
import io.repro.android.ReproUtils;
import io.repro.android.SdkLogger;
import model.Order;
import model.ServiceInfo;
import response.HttpResponse;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ForwarderRequester {

    private static final ExecutorService executor
            = ReproUtils.newSingleThreadExecutor("io.repro.android.message.data.ForwarderApi");

    /**
     * Maps the number of attempts made so far to a pause: 1 gives 3 s, 2 gives 10 s and 3 gives 30
     * s. Any other count gives 0, meaning no pause.
     */
    private static int retryDelay(int numTrial) {
        switch(numTrial) {
            case 1:
                return 3000;    //3秒
            case 2:
                return 10000;   //10秒
            case 3:
                return 30000;   //30秒
        }
        return 0;
    }

    /**
     * Builds a PUT request with 1000 ms connect and read timeouts; every parameter travels in the
     * URL.
     */
    private static HttpRequest buildRequest(String requestUrl) {
        return new HttpRequest.Builder(HttpRequest.Method.PUT, requestUrl)
                .connectTimeout(1000).readTimeout(1000).build();
    }

    // API結線部
    private static String buildRequestUrl(Order order, String productId, String silverEggRequestId, String userId) {
        ServiceInfo info = order.serviceInfo();
        // Without a ServiceInfo there is no service_name, so null is returned. The task then logs
        // the error and stops before sending any request.
        if(info == null){
            return null;
        }
        // appendQueryParameter URL-encodes each key and value, so the bracketed service_params
        // names reach the server in encoded form.
        return Uri.parse(ConfigManager.urls.getHtmlMessageForwarderApiUrl())
                .buildUpon()
                .appendQueryParameter("token", ConfigManager.getToken())
                .appendQueryParameter("encoded_id", order.encodedId())
                .appendQueryParameter("service_name", info.serviceName())
                .appendQueryParameter("service_user_id", userId)
                .appendQueryParameter("idfv", Repro.getDeviceID())
                .appendQueryParameter("service_params[product_id]", productId)
                .appendQueryParameter("service_params[silver_egg_request_id]", silverEggRequestId)
                .build().toString();
    }


    /**
     * Only AccessFailure triggers a retry. InvalidResponse covers answers that arrived but were
     * rejected or unreadable, and it is final.
     */
    public enum ForwarderResult{
        Success,
        InvalidResponse,
        AccessFailure;
    }

    /**
     * Forwarder API リクエスト実際にリクエストを投げる
     * @param requestUrl requestを送るurl
     * @return リクエストの結果
     */
    private static ForwarderResult sendRequest(String requestUrl) {
        HttpClient httpClient = new HttpClient();
        // URLにはトークンが含まれるため、クエリは出力しない
        SdkLogger.logDebug("Try to request Forwarder API: " + Uri.parse(requestUrl).buildUpon().clearQuery().build());
        try {
            HttpRequest request = buildRequest(requestUrl);
            HttpResponse response = httpClient.execute(request, 1000, false);
            // A null response falls through to the InvalidResponse return below, so it is not
            // retried.
            if (response == null) {
                SdkLogger.logError("Forwarder API: Received invalid response. ");

            } else if (response.statusCode() == 200) {
                byte[] bytes = response.body();
                if(bytes == null){
                    SdkLogger.logError("Forwarder API: Received invalid response, get response's byte is zero. ");
                } else {
                    // The body is decoded with the platform default charset. A body that is not a
                    // JSON object throws JSONException, which is handled below as InvalidResponse.
                    String bodyMessage = new String(bytes);
                    JSONObject bodyJson = new JSONObject(bodyMessage);
                    // Success needs both HTTP 200 and a status field equal to "OK". A 200 with any
                    // other or missing status counts as InvalidResponse.
                    if ("OK".equals(bodyJson.optString("status", null))) {
                        SdkLogger.logDebug("Forwarder API: Sending API request succeeded.");
                        return ForwarderResult.Success;
                    } else {
                        SdkLogger.logError("Forwarder API: Received invalid response. " + bodyMessage);

                    }
                }
            } else if (500 <= response.statusCode() && response.statusCode() < 600) {

                // Status codes 500 to 599 count as access failures and are retried.
                return ForwarderResult.AccessFailure;
            }
            // その他ステータスコードはエラーとして返すが、アクセス失敗ではないと見なす
            return ForwarderResult.InvalidResponse;

        } catch (JSONException e) {
            SdkLogger.logError("Forwarder API: Failed to parse the response.", e);
        } catch (IOException e) {
            // Network-level errors are retried in the same way as 5xx responses.
            SdkLogger.logError("Forwarder API: Failed due to IOException.");
            return ForwarderResult.AccessFailure;
        } catch (IllegalStateException e) {
            // IllegalStateException is logged only at verbose level and falls through to
            // InvalidResponse, so it is not retried.
            SdkLogger.logVerbose("Forwarder API: Failed to send API request.", e);
        }
        return ForwarderResult.InvalidResponse;
    }

    /**
     * バックグラウンドスレッドで呼び出される部分
     * 失敗したらリトライ
     *
     * @return リクエストを実行するRunnable
     */
    private static Runnable createRequestTask(final Order order, final String productId, final String silverEggRequestId, final String userId) {
        return new Runnable() {
            @Override
            public void run() {
                String requestUrl = buildRequestUrl(order, productId, silverEggRequestId, userId);
                if(requestUrl == null) {
                    SdkLogger.logError("Forwarder API: Frailed to build request URL.");
                } else {
                    // Trace: failures on attempts 1, 2 and 3 are each followed by pauses of 3, 10
                    // and 30 s. A fourth failure makes accessCount 4, which is above 3, so the
                    // loop breaks without a pause. At most four requests are sent.
                    final int maxAccessFailureCount = 3;
                    int accessCount = 0;
                    ForwarderResult result;
                    do {
                        SdkLogger.logDebug(accessCount == 0 ? "Forwarder API: Attempt to access Forwarder API." :
                                "Forwarder API: (Retry) Attempt to access Forwarder API (" + accessCount + ").");
                        result = sendRequest(requestUrl);
                        accessCount++;
                        if(accessCount > maxAccessFailureCount && result == ForwarderResult.AccessFailure){
                            SdkLogger.logWarning("Forwarder API: Retried " + maxAccessFailureCount + " times but still an error occurring. The request was canceled.");
                            break;
                        }
                        // The pause runs after every attempt that reaches this line, before the
                        // while condition is tested. A success on the first try therefore still
                        // waits 3 s before the task ends.
                        sleepBeforeRetry(accessCount);
                    } while(result == ForwarderResult.AccessFailure);
                }
            }
        };
    }

    // retry hanle
    private static void sleepBeforeRetry(int accessCount) {
        try {
            Thread.sleep(retryDelay(accessCount));
        } catch (InterruptedException e) {
            // An interrupt ends the pause early and is passed to ReproAssert.fail together with
            // the exception.
            ReproAssert.fail("Forwarder API: Sleep for retrying interval is interrupted.", e);
        }
    }

    /**
     * エントリポイント
     */
    public static synchronized void submit(Order order, String productId, String requestId, String userId){
        // synchronized covers only building and queueing the task. The request itself runs later
        // on the executor, so submit returns without waiting for it.
        Runnable requestTask = createRequestTask(order, productId, requestId, userId);
        executor.execute(requestTask);
    }
}
