/*
 * Sets up a local TCP-to-TLS forwarder. serve builds an SSLContext, with a client key from a
 * PKCS12 file when one is given. It then opens a listening socket on the loopback address and
 * starts a TcpProxyServerThread to accept connections on it. stop shuts that thread down, closing
 * the listener and its connections. Calling stop before serve, or a second time, does nothing.
 */
package mirelin.hu.blint.ssldroid;

import android.content.Context;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import opt.log.OmLogger;

/**
 * A local TCP port whose connections are carried over TLS, with the given SNI, to the remote.
 * keyFile and keyPass name a PKCS12 client certificate; an empty keyFile sends none.
 */
public class TcpProxy {
    private final String tunnelName;
    private final int listenPort;
    private final String tunnelHost;
    private final int tunnelPort;
    private final String keyFile;
    private final String keyPass;
    private final String sni;
    private final Context context;
    private TcpProxyServerThread server;

    public TcpProxy(String tunnelName, int listenPort, String tunnelHost, int tunnelPort, String keyFile,
                    String keyPass, String sni, Context context) {
        this.tunnelName = tunnelName;
        this.listenPort = listenPort;
        this.tunnelHost = tunnelHost;
        this.tunnelPort = tunnelPort;
        this.keyFile = keyFile;
        this.keyPass = keyPass;
        this.sni = sni;
        this.context = context;
    }

    /** Returns once the local port listens; the connections are served on their own threads. */
    public void serve() throws Exception {
        KeyManager[] keys = null;
        // Without a key file, the key managers stay null and the handshake offers no client
        // certificate.
        if (keyFile != null && !keyFile.isEmpty()) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keyFile)) {
                // The same keyPass unlocks both the store and the key inside it.
                store.load(in, keyPass.toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(store, keyPass.toCharArray());
            keys = factory.getKeyManagers();
        }
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and randomness make the context fall back to the platform defaults
        // for both.
        ssl.init(keys, null, null);
        // Binding to loopback means only connections from the device itself can reach the port. Up
        // to 50 connections may wait to be accepted.
        ServerSocket listener = new ServerSocket(listenPort, 50, InetAddress.getLoopbackAddress());
        OmLogger.logger.info(tunnelName, "Listening on " + listenPort + " for " + tunnelHost + ":" + tunnelPort);
        server = new TcpProxyServerThread(listener, tunnelHost, tunnelPort, ssl.getSocketFactory(), sni);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.shutdown();
            // Clearing server makes a second stop a no-op and lets serve be called again.
            server = null;
        }
    }
}
