/*
 * Checks end to end that TcpProxy relays bytes both ways to a TLS echo server on loopback, sends
 * the configured SNI name in its handshake, and after stop both closes the client's connection and
 * frees its listening port. The echo server runs on its own thread and stores the SNI name it saw
 * in an AtomicReference. It stores that name before it starts echoing, so by the time the five
 * bytes come back the value is already set for the main thread to check.
 */
package meldero.hu.blint.ssldroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public class TcpProxyTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    public void relaysBothWaysOverTlsWithSniUntilStopped() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The echo server's key and certificate come from the echo.p12 test resource, opened with
        // the same password that unlocks its keys below.
        keyStore.load(getClass().getResourceAsStream("/echo.p12"), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are passed, because the server side here verifies no client
        // certificates; the null random source leaves the default in place.
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back with getLocalPort; binding
        // to loopback keeps the test off the network.
        final SSLServerSocket echo = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 5, LOOPBACK);
        final AtomicReference<String> sniSeen = new AtomicReference<>();
        new Thread(() -> {
            try (SSLSocket socket = (SSLSocket) echo.accept()) {
                socket.startHandshake();
                // Takes the first requested server name; if the proxy sent none, get(0) throws and
                // the thread ends in the catch without echoing, so the test fails at readFully.
                sniSeen.set(((SNIHostName) ((ExtendedSSLSession) socket.getSession()).getRequestedServerNames().get(0)).getAsciiName());
                // Echoes until the proxy closes its side, since transferTo returns only at end of
                // stream.
                socket.getInputStream().transferTo(socket.getOutputStream());
            } catch (Exception e) {
                // the proxy closed the connection
            }
        }).start();
        // Binds a socket and releases it at once only to learn a port number for the proxy to
        // listen on.
        int port;
        try (ServerSocket free = new ServerSocket(0, 5, LOOPBACK)) {
            port = free.getLocalPort();
        }

        TcpProxy proxy = new TcpProxy("test", port, "127.0.0.1", echo.getLocalPort(), "", "", "vpn.example.com", null);
        proxy.serve();
        try (Socket client = new Socket(LOOPBACK, port)) {
            OutputStream out = client.getOutputStream();
            InputStream in = client.getInputStream();
            out.write("hello".getBytes());
            byte[] answer = new byte[5];
            // readFully waits for all five bytes, since a single read may return fewer.
            new DataInputStream(in).readFully(answer);
            assertEquals("hello", new String(answer));
            assertEquals("vpn.example.com", sniSeen.get());

            proxy.stop();
            // After stop the proxy must close the relayed connection, so read reports end of
            // stream as -1.
            assertEquals(-1, in.read());
        }
        final int stoppedPort = port;
        // A new connection to the proxy's port must be refused, which shows the listening socket
        // was closed and not just the open connection.
        assertThrows(ConnectException.class, () -> new Socket(LOOPBACK, stoppedPort).close());
        echo.close();
    }
}
