/*
 * Exercises the dashboard's connect paths against the provisioning server and TLS endpoint that
 * AppHost runs. Each test builds a fresh AppHost, opens the dashboard with a stored account and
 * waits for the server list or a toast. It then clicks rows or the quick-connect text and uses
 * host.startVpn to carry out the recorded VPN start. The connection screen is the fragment tagged
 * CF and is looked up anew on each use, since it goes away once a connection ends. Tunnel state is
 * judged from outside by probing loopback ports, and the last tests call
 * ServerListFragment.executeTask, ClientConfig with ConfigParser, and TcpProxy directly.
 */
package com.mirelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.very_vpn.R;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.mirelin.Configuration.ClientConfig;
import com.mirelin.NewDashboard.ConnectActivity;
import com.mirelin.NewDashboard.ConnectActivity.VPN_CONNECTION_STATE;
import com.mirelin.Tunnel.LaunchVPN;
import com.mirelin.fragments.SelectedServer;
import com.mirelin.fragments.ServerListFragment;
import com.mirelin.utilities.CredentialCheck;
import com.mirelin.utilities.PrefManager;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.VpnStatus;

import host.AppHost;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import mirelin.hu.blint.ssldroid.TcpProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Connecting to a server, quick connect, traffic, cancel and disconnect, and the tunnel. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Built in setUp and stopped in tearDown, so each test gets its own server port and VPN
     * service.
     */
    private AppHost host;
    private ConnectActivity activity;
    private RecyclerView list;
    private PrefManager prefs;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        prefs = new PrefManager(host.app);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Stores the account where the settings screen keeps it, starts the dashboard with no intent
     * and waits for rows or a toast, so a refused account does not hang the wait.
     */
    private void open(String password) {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("pref_key_vpn_username", "alice").putString("pref_key_password", password).commit();
        activity = host.start(ConnectActivity.class, null);
        list = activity.findViewById(R.id.list_view_server_list);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() > 0 || ShadowToast.getLatestToast() != null);
    }

    private void openValid() {
        // Validity set one day ahead (86400000 ms is 24 h); without it the server's validity lies
        // in the past, which expiredAccountCannotConnect relies on.
        host.server.setValidUntil(System.currentTimeMillis() + 86400000L);
        open("secret");
    }

    /**
     * Takes the child at the same index as the name in the laid-out list; a missing name gives
     * index -1 and so a null row.
     */
    private View row(String name) {
        return list.getChildAt(ProvisioningTest.names(list).indexOf(name));
    }

    private View screen(int id) {
        // Null when no connection screen is shown, which the cancel and disconnect tests wait for.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("CF");
        return fragment == null ? null : fragment.getView().findViewById(id);
    }

    /**
     * Clicks the row's connect area, lets the host run LaunchVPN, the consent and the service
     * start, then waits until the connected layout shows, failing after 20 s.
     */
    private void connect(String name) {
        row(name).findViewById(R.id.connect_layout).performClick();
        host.startVpn();
        AppHost.waitFor(() -> screen(R.id.connected_layout).getVisibility() == View.VISIBLE);
    }

    /** Whether a local port of the tunnel (1196..1214) still listens; a stopped one may take a moment to close. */
    private static boolean tunnelListening() {
        // A connect that succeeds on any port in the range means a tunnel listener is up; refused
        // connects are swallowed and the next port is tried.
        for (int port = 1196; port <= 1214; port++) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return true;
            } catch (Exception closed) {
                // not this one
            }
        }
        return false;
    }

    @Test
    public void tunnelledServerConnectsThroughTheProxy() {
        openValid();

        connect("Etisalat Dubai");

        assertEquals(100, ((DonutProgress) screen(R.id.connection_progress)).getProgress());
        assertEquals("100%", ((DonutProgress) screen(R.id.connection_progress)).getText());
        assertEquals("Etisalat Dubai", ((TextView) screen(R.id.server_name_text)).getText().toString());
        assertEquals(View.GONE, screen(R.id.connecting_layout).getVisibility());
        assertEquals(VPN_CONNECTION_STATE.CONNECTED, prefs.getConnectionState());
        // tlsBytes counts what reached the server's TLS endpoint, so a positive value shows this
        // server was reached through the proxy.
        assertTrue("bytes went through TcpProxy to the TLS endpoint", host.server.tlsBytes.get() > 0);
        assertEquals(View.VISIBLE, row("Etisalat Dubai").findViewById(R.id.connected_text).getVisibility());
        // Only the connected row shows its connected label; another row's stays GONE.
        assertEquals(View.GONE, row("Du WiFi").findViewById(R.id.connected_text).getVisibility());
    }

    @Test
    public void directServerConnectsAndShowsTraffic() {
        openValid();

        connect("Direct London");
        // Traffic figures come after the connection, so this waits for the first download value
        // before checking the suffixes.
        AppHost.waitFor(() -> ((TextView) screen(R.id.download_volume_text)).getText().length() > 0);

        // No bytes at the TLS endpoint: this server is reached directly.
        assertEquals(0, host.server.tlsBytes.get());
        assertTrue(((TextView) screen(R.id.upload_volume_text)).getText().toString().endsWith("B"));
        assertTrue(((TextView) screen(R.id.download_speed_text)).getText().toString().endsWith("/s"));
    }

    @Test
    public void expiredAccountCannotConnect() {
        // No setValidUntil here, so the account's validity is in the past.
        open("secret");

        // Both the row button and quick connect are refused with one toast each, hence two toasts,
        // no connection fragment, no recorded activity start and a state still NOT_CONNECTED.
        row("Du WiFi").findViewById(R.id.connect_button).performClick();
        activity.connect_text.performClick();

        assertEquals("Your validity expired", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CF"));
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertEquals(VPN_CONNECTION_STATE.NOT_CONNECTED, prefs.getConnectionState());
    }

    @Test
    public void quickConnectPicksAServer() {
        openValid();

        activity.connect_text.performClick();

        // Only CONNECTING is expected, since no startVpn call follows and the service never runs.
        assertEquals(VPN_CONNECTION_STATE.CONNECTING, prefs.getConnectionState());
        // The picked server must be one of the listed rows and is the one the connection screen
        // names.
        assertTrue(ProvisioningTest.names(list).contains(prefs.getConnectionWithServer()));
        assertEquals(prefs.getConnectionWithServer(), ((TextView) screen(R.id.server_name_text)).getText().toString());
        assertEquals(View.GONE, activity.connect_text.getVisibility());
    }

    @Test
    public void quickConnectWithNoServersSaysSo() {
        // An empty password makes provisioning fail, so the list stays empty and open returns on
        // the error toast.
        open("");

        activity.connect_text.performClick();

        assertEquals("Server list is empty", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CF"));
    }

    @Test
    public void cancelStopsTheTunnel() {
        openValid();
        // Starts LaunchVPN but skips the consent and the service, so cancel happens while the
        // local tunnel port already listens.
        row("Du Abu Dhabi").findViewById(R.id.connect_layout).performClick();
        host.startRecorded(LaunchVPN.class);
        assertTrue(tunnelListening());

        screen(R.id.cancel_connection).performClick();
        AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("CF") == null);

        // The port may close after the fragment is gone, hence a second wait rather than a plain
        // assertion.
        AppHost.waitFor(() -> !tunnelListening());
        assertEquals(VPN_CONNECTION_STATE.NOT_CONNECTED, prefs.getConnectionState());
        assertEquals(View.VISIBLE, activity.connect_text.getVisibility());
        // The refresh action is back at full alpha, compared with zero tolerance.
        assertEquals(1f, activity.actionRefresh.getAlpha(), 0f);
    }

    @Test
    public void disconnectStopsTheVpn() {
        openValid();
        connect("Du WiFi");

        screen(R.id.disconnect_connection).performClick();
        AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("CF") == null);

        // The static VPN status is read straight after the fragment is gone.
        assertEquals("NOPROCESS", VpnStatus.currentState);
        AppHost.waitFor(() -> !tunnelListening());
        assertEquals(VPN_CONNECTION_STATE.NOT_CONNECTED, prefs.getConnectionState());
        assertEquals(View.GONE, row("Du WiFi").findViewById(R.id.connected_text).getVisibility());
    }

    @Test
    public void rowDisconnectStopsTheVpn() {
        openValid();
        connect("Direct London");

        // Disconnects from the row's own button instead of the connection screen's.
        row("Direct London").findViewById(R.id.disconnect_button).performClick();
        AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("CF") == null);

        assertEquals("NOPROCESS", VpnStatus.currentState);
        assertEquals(VPN_CONNECTION_STATE.NOT_CONNECTED, prefs.getConnectionState());
    }

    /**
     * Hands the list fragment (tag SL) a server at the local TLS port with the given protocol
     * number, SNI names and certificate text, as a row click would, without touching the list.
     */
    private void execute(int protocol, String... snis) {
        ServerListFragment fragment = (ServerListFragment) activity.getSupportFragmentManager().findFragmentByTag("SL");
        fragment.executeTask(new SelectedServer("127.0.0.1", host.server.getTlsPort(), protocol,
                new ArrayList<>(Arrays.asList(snis)), "CERT"), activity, CredentialCheck.RequestType.SELECTED_SERVER);
    }

    @Test
    public void directServerWithoutSniStillStartsTheVpn() {
        openValid();

        // Protocol 6 with an empty SNI list still records the LaunchVPN start.
        execute(6);

        assertEquals(LaunchVPN.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledWorkerStartsNeitherTunnelNorVpn() {
        openValid();

        // The flag is set on the test thread itself and cleared in finally, so it cannot leak into
        // later steps or tests.
        Thread.currentThread().interrupt(); // what the worker's cancel(true) does to its thread
        try {
            execute(2, "vpn.example");
        } finally {
            Thread.interrupted();
        }

        // Afterwards nothing may listen on the tunnel ports and no activity start may be recorded.
        AppHost.waitFor(() -> !tunnelListening());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void clientConfigReadsBackThroughTheParser() throws Exception {
        // Built with setters, rendered by createConfig and parsed back, so the text must hold the
        // excluded route line and the inline CA block, and the parsed profile must keep the
        // server, the port and TCP.
        ClientConfig config = new ClientConfig();
        config.setClientName("client");
        config.setProtocol("tcp");
        config.setIp("127.0.0.1");
        config.setLocalPort(1200);
        config.setCipherMethod("AES-128-CBC");
        config.setVerbLevel(3);
        config.setSubnet("255.255.255.255");
        config.setExcludedRoutes("192.0.2.7");
        String text = config.createConfig(host.app, "CERT").toString();
        assertTrue(text.contains("route 192.0.2.7 255.255.255.255 net_gateway\n"));
        assertTrue(text.contains("<ca>\nCERT\n</ca>\n"));

        ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader(text));
        VpnProfile profile = parser.convertProfile();
        assertEquals("127.0.0.1", profile.mServerName);
        assertEquals("1200", profile.mServerPort);
        assertFalse(profile.mUseUdp);
    }

    @Test
    public void proxyCarriesBytesOverTlsAndStopFreesItsPort() throws Exception {
        final int port;
        // Port 0 lets the system pick a free loopback port, which is closed again so the proxy can
        // bind it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // The proxy listens on that port and forwards to the server's TLS port on 127.0.0.1.
        TcpProxy proxy = new TcpProxy("test", port, "127.0.0.1", host.server.getTlsPort(), "", "", "vpn.example", host.app);
        proxy.serve();
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.getOutputStream().write("hello\n".getBytes());
            // Reading hello back shows the bytes made a round trip through the proxy and the TLS
            // endpoint.
            assertEquals("hello", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
        }
        // 6 bytes: hello plus its newline reached the TLS side.
        assertEquals(6, host.server.tlsBytes.get());

        proxy.stop();
        // After stop the port must refuse connections; a connect that still succeeds returns false
        // and the wait retries for up to 20 s.
        AppHost.waitFor(() -> {
            try (Socket refused = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return false;
            } catch (java.io.IOException closed) {
                return true;
            }
        });
    }
}
