/*
 * Opens HTTP connections that carry the SDK token header and fixed timeouts, and reads the body of
 * a connection into a string.
 */
package http;

import io.repro.android.ConfigManager;
import io.repro.android.ReproUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnector implements HttpConnectionFactory {
    @Override
    public String readResponse(HttpURLConnection connection) throws IOException {
      connection.connect();
      InputStream input = connection.getInputStream();
      String responseString = ReproUtils.readStream(input);
      input.close();
      return responseString;
    }

    @Override
    public HttpURLConnection openConnection(URL url, String method) throws IOException {
      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      // Both timeouts are in milliseconds: 1 s to connect and 20 s per read. Running past either
      // surfaces as an IOException from connect or read.
      con.setConnectTimeout(1000);
      con.setReadTimeout(20000);
      con.setRequestMethod(method);
      con.setRequestProperty("X-Repro-Token", ConfigManager.getToken());
      return con;
    }
}
