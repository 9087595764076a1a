/*
 * Wraps the default SSLContext's socket factory. Every createSocket overload delegates to it and
 * passes the result through enableTls. enableTls adds TLS 1.2 and 1.3 to a socket's enabled
 * protocols when the socket supports them, and never removes a protocol that is already enabled.
 * getSocketFactory builds a new wrapper on each call and returns null if the default context
 * fails, in which case HttpClient keeps the connection's own factory.
 */
package http2;

import io.repro.android.SdkLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The default SSLSocketFactory, with TLS 1.2 and 1.3 enabled on every socket that supports them.
 */
public class TlsSocketFactoryProvider extends SSLSocketFactory {

    private static final String[] TLS_PROTOCOLS = {"TLSv1.2", "TLSv1.3"};

    private final SSLSocketFactory delegate;

    private TlsSocketFactoryProvider(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns null when the default SSL context cannot be had.
     */
    public static TlsSocketFactoryProvider getSocketFactory() {
        try {
            return new TlsSocketFactoryProvider(SSLContext.getDefault().getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            SdkLogger.logError("TlsSocketFactoryProvider: no default SSL context", e);
            return null;
        }
    }

    private Socket enableTls(Socket socket) {
        // A socket that is not an SSLSocket is returned unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // The protocols are copied into an ArrayList because the fixed-size list from
            // Arrays.asList would throw on add.
            List<String> protocols = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            for (String protocol : TLS_PROTOCOLS) {
                // Example: enabled [TLSv1.2] and supported [TLSv1.2, TLSv1.3] gives [TLSv1.2,
                // TLSv1.3]. If TLSv1.3 is unsupported the result stays [TLSv1.2], and no protocol
                // is ever added twice.
                if (supported.contains(protocol) && !protocols.contains(protocol)) {
                    protocols.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over an already connected socket, and autoClose is passed
        // through unchanged.
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }
}
