package response;

/**
 * Status code and body of one HTTP exchange. The body is null unless the status is 2xx.
 */
public class HttpResponse {
    private final int statusCode;
    private final byte[] body;

    public HttpResponse(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int statusCode() {
        return statusCode;
    }

    public byte[] body() {
        return body;
    }
}
