/*
 * Sends GET requests and JSON POST requests and reports each result to a ResponseCallback.
 * openConnection builds the connection on the calling thread, applying the caller's headers and,
 * for HTTPS, a socket factory from TlsSocketFactoryProvider. The network exchange then runs on one
 * shared single-thread executor, so requests complete one at a time in the order they were
 * submitted. readResponse is the common exit: a 200 status goes to onSuccess with the body stream,
 * and any other status or an IOException goes to onFailure. A failure while building the
 * connection is reported before the method returns, on the caller's thread.
 */
package http2;

import android.util.Base64;

import io.repro.android.ReproAssert;
import io.repro.android.ReproUtils;
import io.repro.android.SdkLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class HttpConnection {

    /**
     * One worker thread serves the whole class, so a slow request delays every request queued
     * after it; ReproUtils.newSingleThreadExecutor uses this string as the prefix of the thread's
     * name.
     */
    private static ExecutorService executor = ReproUtils.newSingleThreadExecutor("io.repro.android.util.HTTPConnection");

    /**
     * Only configures the connection; URL.openConnection does no network I/O, which first happens
     * when the output stream or response code is requested on the executor. A malformed URL throws
     * MalformedURLException, an IOException, which get and post report through onFailure.
     */
    private static HttpURLConnection openConnection(String url, String method, Map<String, String> headers, boolean doOutput) throws IOException {

        URL requestUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection)requestUrl.openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(doOutput);

        // A null map, such as basicAuthHeader returns for an empty user, adds no request
        // properties.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        // Only HTTPS connections get the custom factory; when the provider yields null,
        // ReproAssert.fail is called instead of installing one.
        if (connection instanceof HttpsURLConnection) {
            TlsSocketFactoryProvider tlsSocketFactoryProvider = TlsSocketFactoryProvider.getSocketFactory();
            if (tlsSocketFactoryProvider != null) {
                ((HttpsURLConnection)connection).setSSLSocketFactory(tlsSocketFactoryProvider);
            } else {
                ReproAssert.fail("Failed to set own SSLSocketFactory");
            }
        }

        return connection;
    }

    /**
     * Returns a one-entry map that can be passed as the headers argument of get or post, or null
     * when user is empty; getBytes uses the platform default charset.
     */
    public static Map<String, String> basicAuthHeader(String user, String password) {
        // do nothing for empty user
        if (!user.isEmpty()) {
            final String authString = user + ":" + password;
            // NO_WRAP keeps the value on one line, in the standard alphabet that basic auth
            // uses. For example, "a:b" becomes "YTpi".
            final String authStringEncoded = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
            return new HashMap<String, String>() {
                {
                    put("Authorization", "Basic " + authStringEncoded);
                }
            };
        } else {
            return null;
        }
    }

    public static void get(String url, Map<String, String> headers, final ResponseCallback callback) {

        final HttpURLConnection connection;
        try {
            connection = openConnection(url, "GET", headers, false);
        } catch (IOException e) {
            callback.onFailure(-1, null, e);
            return;
        }

        // From here on the callback runs on the executor thread, not the caller's.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SdkLogger.logVerbose("HTTPConnection: establishing connection");
                readResponse(connection, callback);
            }
        });
    }

    public static void post(String url, Map<String, String> headers, final JSONObject body, final ResponseCallback callback) {
        final HttpURLConnection connection;
        try {
            connection = openConnection(url, "POST", headers, true);
            // Set after the caller's headers, so it replaces any Content-Type value they supplied.
            connection.setRequestProperty("Content-Type", "application/json");
        } catch (IOException e) {
            callback.onFailure(-1, null, e);
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkLogger.logVerbose("HTTPConnection: establishing connection");

                    // Requesting the output stream opens the connection; the body is fully written
                    // and the writer closed before readResponse asks for the status.
                    OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                    writer.write(body.toString());
                    writer.flush();
                    writer.close();

                    readResponse(connection, callback);
                } catch (IOException | NullPointerException e) {
                    callback.onFailure(-1, null, e);
                }
            }
        });
    }

    /**
     * Only exactly 200 counts as success; a 201 or 204, for example, goes to onFailure with that
     * code, the error stream and a null error. Status -1 marks failures that have no HTTP status.
     * The streams are passed on unread and are not closed here.
     */
    private static void readResponse(HttpURLConnection connection, ResponseCallback callback) {
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                callback.onFailure(connection.getResponseCode(), connection.getErrorStream(), null);
                return;
            }

            callback.onSuccess(connection.getInputStream());
        } catch (IOException e) {
            callback.onFailure(-1, null, e);
        }
    }

    /**
     * In onFailure, statusCode -1 with a null stream means no HTTP response was obtained; any
     * other code is the server's status.
     */
    public interface ResponseCallback {
        void onSuccess(InputStream response);
        void onFailure(int statusCode, InputStream response, Throwable error);
    }
}
