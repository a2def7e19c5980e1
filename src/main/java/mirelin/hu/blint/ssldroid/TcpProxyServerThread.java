/*
 * Accepts connections on the local listener one at a time and opens a TLS socket to the remote for
 * each. It sets the SNI name and completes the handshake before forwarding. Each direction is then
 * copied by its own daemon thread, and when either copier ends it closes both sockets. Every open
 * socket is tracked in sockets so shutdown can close them all. The static isFirstPacket flag is
 * shared by every connection and instance.
 */
package mirelin.hu.blint.ssldroid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import opt.log.OmLogger;

/**
 * Accepts the local connections and forwards each over TLS to the remote, both ways, until
 * either side closes.
 */
public class TcpProxyServerThread extends Thread {
    /** True from a new connection until its first bytes have gone out. */
    public static volatile boolean isFirstPacket = false;

    private final ServerSocket listener;
    private final String tunnelHost;
    private final int tunnelPort;
    private final SSLSocketFactory factory;
    private final String sni;
    /**
     * Copy-on-write because the accept loop, the copiers and shutdown add and remove sockets from
     * different threads, and shutdown iterates while close removes.
     */
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    public TcpProxyServerThread(ServerSocket listener, String tunnelHost, int tunnelPort,
                                SSLSocketFactory factory, String sni) {
        this.listener = listener;
        this.tunnelHost = tunnelHost;
        this.tunnelPort = tunnelPort;
        this.factory = factory;
        this.sni = sni;
        // Daemon, so this thread does not keep the process alive.
        setDaemon(true);
    }

    @Override
    public void run() {
        // The loop ends when shutdown closes the listener, since accept then throws and run
        // returns.
        while (!listener.isClosed()) {
            Socket local;
            try {
                local = listener.accept();
            } catch (IOException e) {
                OmLogger.logger.info("TcpProxy", "Listener closed: " + e);
                return;
            }
            sockets.add(local);
            // With several connections open, this flag reflects only the most recent accept or
            // write.
            isFirstPacket = true;
            SSLSocket remote = null;
            try {
                // Connecting and the handshake run on this accept thread, so a slow remote delays
                // accepting the next local connection.
                remote = (SSLSocket) factory.createSocket(tunnelHost, tunnelPort);
                sockets.add(remote);
                SSLParameters parameters = remote.getSSLParameters();
                // Without an SNI name, the default parameters are kept unchanged.
                if (sni != null)
                    parameters.setServerNames(Collections.singletonList(new SNIHostName(sni)));
                remote.setSSLParameters(parameters);
                // Handshaking before piping makes handshake failures land in the catch below,
                // which closes both sockets.
                remote.startHandshake();
                pipe(local, remote);
                // One copier per direction. The accept loop goes straight back to accept.
                pipe(remote, local);
            } catch (IOException e) {
                OmLogger.logger.info("TcpProxy", "No tunnel to " + tunnelHost + ":" + tunnelPort + ": " + e);
                close(local);
                if (remote != null) {
                    close(remote);
                }
            }
        }
    }

    private void pipe(final Socket from, final Socket to) {
        Thread copier = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[16384];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    // read returns -1 at end of stream. Each chunk is flushed at once, so small
                    // packets are not held back.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        out.flush();
                        isFirstPacket = false;
                    }
                } catch (IOException e) {
                    OmLogger.logger.info("TcpProxy", "Pipe closed: " + e);
                }
                // Closing both sockets makes the opposite copier's blocked read fail, so it ends
                // too.
                close(from);
                close(to);
            }
        });
        copier.setDaemon(true);
        copier.start();
    }

    private void close(Socket socket) {
        // Removing first keeps the list to open sockets. Removing a socket already gone does
        // nothing.
        sockets.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Closes the listening port and every connection. */
    public void shutdown() {
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        // Iterating the copy-on-write list is not disturbed by close removing entries during the
        // loop.
        for (Socket socket : sockets) {
            close(socket);
        }
    }
}
