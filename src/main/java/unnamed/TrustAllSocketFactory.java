/*
 * Apache SSL socket factory whose sockets come from a TLS SSLContext initialised with the
 * platform's default key and trust managers; the host name is checked on each layered socket.
 * createSocketFactory builds one with an empty key store and the browser-compatible verifier. If
 * that fails, it returns the library's default factory.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 使用系统默认证书校验的 SSL 连接工厂
 */
public class TrustAllSocketFactory extends SSLSocketFactory {

    /**
     * getInstance can throw NoSuchAlgorithmException, which the constructor declares.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    @SuppressWarnings("deprecation")
    public TrustAllSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        // Null managers and a null random source make the context use the platform defaults.
        sslContext.init(null, null, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
                               boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
                .createSocket(socket, host, port, autoClose);
        // Checked after the socket is created; a host mismatch throws IOException and no socket is
        // returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket from the same context; the host check happens only in the
        // layered overload.
        return sslContext.getSocketFactory().createSocket();
    }

    public static KeyStore createKeyStore() {
        KeyStore result = null;
        try {
            result = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading null yields an empty store; any failure is printed and null is returned.
            result.load(null, null);
        } catch (Throwable x) {
            x.printStackTrace();
        }
        return result;
    }

    public static SSLSocketFactory createSocketFactory() {
        SSLSocketFactory result;
        try {
            TrustAllSocketFactory tssf = new TrustAllSocketFactory(createKeyStore());
            tssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            result = tssf;
        } catch (Throwable x) {
            x.printStackTrace();
            // Any failure while building the custom factory falls back to the library default.
            result = SSLSocketFactory.getSocketFactory();
        }
        return result;
    }
}
