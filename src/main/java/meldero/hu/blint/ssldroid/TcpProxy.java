/*
 * Runs a local TLS relay. serve builds the TLS context, binds the loopback listener and starts an
 * accept thread. Each accepted socket gets a thread that opens the TLS connection and then runs
 * two copy loops, one per direction. Every local and remote socket is tracked in openSockets, and
 * close() removes it again, so stop() can shut the listener and every live connection from any
 * thread.
 */
package meldero.hu.blint.ssldroid;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Local TLS tunnel: listens on 127.0.0.1:localPort and relays each accepted connection both ways
 * to remoteHost:remotePort over TLS, sending sni as the server name. The TLS layer only wraps the
 * OpenVPN session, which checks the server with its own CA, so any server certificate is taken
 * here. A keyFile (PKCS#12, keyPass) gives a client certificate; an empty one gives none.
 */
public class TcpProxy {

    private final String tunnelName;
    private final int localPort;
    private final String remoteHost;
    private final int remotePort;
    private final String keyFile;
    private final String keyPass;
    private final String sni;

    private ServerSocket listener;
    /**
     * A copy-on-write list, so stop() can walk it while relay threads remove closed sockets; the
     * walk sees the list as it was when the walk began.
     */
    private final List<Socket> openSockets = new CopyOnWriteArrayList<>();

    public TcpProxy(String tunnelName, int localPort, String remoteHost, int remotePort,
                    String keyFile, String keyPass, String sni, Context context) {
        this.tunnelName = tunnelName;
        this.localPort = localPort;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.keyFile = keyFile;
        this.keyPass = keyPass;
        this.sni = sni;
    }

    /**
     * Opens the listener and returns; a thread accepts connections until stop().
     */
    public void serve() throws IOException, GeneralSecurityException {
        // The context is built before binding, so an unreadable key file throws before the port is
        // taken.
        final SSLSocketFactory factory = sslContext().getSocketFactory();
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        // Bound to the loopback address, so only connections made on this device are accepted.
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort));
        listener = server;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop ends only when accept throws, which closing the listener in stop()
                    // causes.
                    while (true) {
                        Socket local = server.accept();
                        // Tracked before the remote side exists, so stop() also closes a
                        // connection that is still in its handshake.
                        openSockets.add(local);
                        // Setup runs on its own thread, so a slow server does not hold up the next
                        // accept.
                        connect(local, factory);
                    }
                } catch (IOException e) {
                    // the listener was closed
                }
            }
        }, tunnelName).start();
    }

    /**
     * Closes the listener and every open connection.
     */
    public void stop() {
        close(listener);
        for (Socket socket : openSockets) {
            close(socket);
        }
    }

    private void connect(final Socket local, final SSLSocketFactory factory) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // createSocket connects right away; the remote socket is tracked at once so
                    // that stop() can close it during the handshake.
                    final SSLSocket remote = (SSLSocket) factory.createSocket(remoteHost, remotePort);
                    openSockets.add(remote);
                    SSLParameters params = remote.getSSLParameters();
                    params.setServerNames(Collections.singletonList(new SNIHostName(sni)));
                    remote.setSSLParameters(params);
                    // The handshake is forced here, so a TLS failure lands in the catch below and
                    // closes the local socket instead of surfacing inside relay.
                    remote.startHandshake();
                    // A second thread copies server to client while this thread copies client to
                    // server.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            relay(remote, local);
                        }
                    }).start();
                    relay(local, remote);
                } catch (IOException e) {
                    close(local);
                }
            }
        }, tunnelName).start();
    }

    /**
     * Copies from one socket to the other until either closes, then closes both.
     */
    private void relay(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // either side closed
        }
        // Closing both sockets makes the opposite copy loop fail on its next read or write, so
        // both threads of a connection end together.
        close(from);
        close(to);
    }

    private void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                // Removal comes first, so the list does not keep dead sockets; removing an item
                // that is not there does nothing.
                openSockets.remove(closeable);
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    private SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyManager[] keyManagers = null;
        // An empty keyFile skips loading, and null key managers are passed to init.
        if (!keyFile.isEmpty()) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyFile)) {
                // keyPass unlocks both the store and the key inside it.
                keyStore.load(in, keyPass.toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, keyPass.toCharArray());
            keyManagers = factory.getKeyManagers();
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context;
    }
}
