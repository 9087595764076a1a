package http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the connections HttpClient sends its requests over, and reads a successful response.
 */
public interface HttpConnectionFactory {
    String readResponse(HttpURLConnection connection) throws IOException;

    HttpURLConnection openConnection(URL url, String method) throws IOException;
}
