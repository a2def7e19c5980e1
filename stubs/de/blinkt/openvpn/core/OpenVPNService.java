// Stand-in for the OpenVPN engine's service: the engine is not served by any registry. It opens
// no tun device; it reaches the profile's remote over TCP, exchanges lines with it, and reports
// the OpenVPN phases and the byte counts of that connection through VpnStatus.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Extends plain Service, whereas the engine's OpenVPNService extends VpnService.
 */
public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    private static final int KEEPALIVE_MS = 1000;

    private final IBinder binder = new LocalBinder();
    private Management management;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any other action binds to nothing here; the engine's service passes such binds on to
        // VpnService.
        return START_SERVICE.equals(intent.getAction()) ? binder : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null
                : ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile == null) {
            VpnStatus.updateStateString("NOPROCESS", "No profile", VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            return START_NOT_STICKY;
        }
        if (management != null) {
            management.stopVPN(true);
        }
        management = new Management(profile);
        ProfileManager.setConnectedVpnProfile(profile);
        new Thread(management, "OpenVPN").start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (management != null) {
            management.stopVPN(false);
        }
        super.onDestroy();
    }

    /** The running connection, or null before the first start. */
    public Management getManagement() {
        return management;
    }

    /** One connection to a profile's remote. */
    public static class Management implements Runnable {
        private final VpnProfile profile;
        private volatile boolean stopped;
        private Socket socket;
        private BufferedReader reader;
        private OutputStream writer;
        private long in;
        private long out;

        Management(VpnProfile profile) {
            this.profile = profile;
        }

        @Override
        public void run() {
            try {
                state("CONNECTING", VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
                if (profile.mUseUdp) {
                    // Every UDP profile ends in FAILED here, including one that ConfigParser marks
                    // as UDP because its config has no proto line; the engine connects over UDP as
                    // well.
                    throw new IOException("UDP remotes are not carried by this stand-in");
                }
                state("TCP_CONNECT", VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
                synchronized (this) {
                    if (stopped) {
                        return;
                    }
                    socket = new Socket();
                }
                socket.connect(new InetSocketAddress(profile.mServerName, Integer.parseInt(profile.mServerPort)), 10000);
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                writer = socket.getOutputStream();
                state("WAIT", VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
                exchange("HELLO " + profile.mName);
                state("AUTH", VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
                exchange("AUTH " + profile.getUUID());
                state("GET_CONFIG", VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
                exchange("PUSH_REQUEST");
                state("ASSIGN_IP", VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
                state("ADD_ROUTES", VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
                state("CONNECTED", VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
                while (!stopped) {
                    Thread.sleep(KEEPALIVE_MS);
                    exchange("PING");
                }
            } catch (IOException | RuntimeException | InterruptedException e) {
                if (!stopped) {
                    state("FAILED", VpnStatus.ConnectionStatus.LEVEL_FAILED);
                    stopVPN(false);
                }
            }
        }

        /** Sends a line and waits for the remote's answer, counting the bytes both ways. */
        private void exchange(String line) throws IOException {
            byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
            writer.write(bytes);
            writer.flush();
            out += bytes.length;
            String answer = reader.readLine();
            if (answer == null) {
                throw new IOException("The remote closed the connection");
            }
            in += answer.length() + 1;
            VpnStatus.updateByteCount(in, out);
        }

        private void state(String state, VpnStatus.ConnectionStatus level) {
            if (!stopped) {
                VpnStatus.updateStateString(state, profile.mName, level);
            }
        }

        public boolean stopVPN(boolean replaceConnection) {
            synchronized (this) {
                if (stopped) {
                    return false;
                }
                stopped = true;
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            VpnStatus.updateStateString("NOPROCESS", profile.mName, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            return true;
        }
    }
}
