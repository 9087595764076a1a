/*
 * Describes one request for HttpClient, assembled by Builder and read through package-private
 * fields. The method and URL are fixed when the Builder is created. Headers accumulate, while the
 * body and the two timeouts are optional. build passes everything to the request in one step.
 */
package http;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One request for HttpClient. Timeouts left unset keep those of HttpConnector.
 */
public class HttpRequest {

    public enum Method {
        GET,
        POST,
        PUT
    }

    final Method method;
    final String url;
    final Map<String, String> headers;
    /**
     * A null body means HttpClient opens no output stream and sends no body.
     */
    final byte[] body;
    /**
     * Null means unset, and HttpClient then leaves that timeout on the connection alone.
     */
    final Integer connectTimeout;
    final Integer readTimeout;

    private HttpRequest(Builder builder) {
        method = builder.method;
        url = builder.url;
        headers = builder.headers;
        body = builder.body;
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
    }

    public static class Builder {
        private final Method method;
        private final String url;
        private final Map<String, String> headers = new HashMap<>();
        private byte[] body;
        private Integer connectTimeout;
        private Integer readTimeout;

        public Builder(Method method, String url) {
            this.method = method;
            this.url = url;
        }

        /**
         * Replaces the headers set so far.
         */
        public Builder headers(Map<String, String> headers) {
            // Example: addHeaders({b:2}) then headers({a:1}) leaves only a.
            this.headers.clear();
            return addHeaders(headers);
        }

        public Builder addHeaders(Map<String, String> headers) {
            this.headers.putAll(headers);
            return this;
        }

        public Builder body(byte[] body) {
            this.body = body;
            return this;
        }

        public Builder body(String body) {
            // Encodes the text as UTF-8. A null string throws NullPointerException here.
            return body(body.getBytes(StandardCharsets.UTF_8));
        }

        public Builder connectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder readTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
