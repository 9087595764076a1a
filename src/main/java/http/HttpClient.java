package http;

import compression.Scheduler;
import http2.TlsSocketFactoryProvider;
import response.HttpResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends one HttpRequest at a time on the caller's thread over a connection from HttpConnector.
 */
public class HttpClient {

    private final HttpConnectionFactory connector = new HttpConnector();

    /**
     * The connection is cut once timeoutMs has passed, and an exchange that outlasts it throws
     * IOException even if it completed. With useHttps, an HTTPS connection uses the TLS factory
     * of TlsSocketFactoryProvider when it can be had.
     */
    public HttpResponse execute(HttpRequest request, long timeoutMs, boolean useHttps) throws IOException {
        final HttpURLConnection connection = connector.openConnection(new URL(request.url), request.method.name());
        if (useHttps && connection instanceof HttpsURLConnection) {
            SSLSocketFactory factory = TlsSocketFactoryProvider.getSocketFactory();
            if (factory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
            }
        }
        ScheduledFuture<?> deadline = Scheduler.getExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                connection.disconnect();
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);
        try {
            HttpResponse response = exchange(connection, request);
            // cancel fails once the deadline task has run
            if (deadline.cancel(false)) {
                return response;
            }
            throw new IOException("HttpClient: no response within " + timeoutMs + " ms");
        } finally {
            deadline.cancel(false);
        }
    }

    private HttpResponse exchange(HttpURLConnection connection, HttpRequest request) throws IOException {
        if (request.connectTimeout != null) {
            connection.setConnectTimeout(request.connectTimeout);
        }
        if (request.readTimeout != null) {
            connection.setReadTimeout(request.readTimeout);
        }
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (request.body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(request.body);
            } finally {
                out.close();
            }
        }
        int statusCode = connection.getResponseCode();
        // Only a 2xx body is read; callers look at no other.
        byte[] body = statusCode / 100 == 2
                ? connector.readResponse(connection).getBytes() : null;
        return new HttpResponse(statusCode, body);
    }
}
