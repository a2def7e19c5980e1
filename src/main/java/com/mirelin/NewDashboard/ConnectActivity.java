/*
 * Runs the dashboard screen. It keeps one ServerListFragment in the fragment container under tag
 * "SL" and lays a ConnectionFragment over it under tag "CF" while a connection is shown. Refresh
 * and quick connect go to the list fragment, and settings opens a fragment on the back stack. It
 * registers with VpnStatus in onCreate and unregisters in onDestroy. VpnStatus callbacks are moved
 * onto the UI thread before they touch PrefManager or fragments. Until provisioning has succeeded
 * once, each onCreate fetches the server list on a background thread and hands the result back to
 * the list.
 */
package com.mirelin.NewDashboard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.app.very_vpn.R;
import com.mirelin.Provisioning.Information;
import com.mirelin.TransportLayer.HttpRequestClass;
import com.mirelin.Tunnel.ConfigurationConstants;
import com.mirelin.fragments.ConnectionFragment;
import com.mirelin.fragments.ServerListFragment;
import com.mirelin.fragments.SettingsFragmentTest;
import com.mirelin.utilities.PrefManager;

import de.blinkt.openvpn.core.VpnStatus;

/**
 * The dashboard: the server list, the connection screen over it while a connection is made, the
 * refresh, quick-connect and settings controls. It hands the VPN's states and byte counts to the
 * connection screen.
 */
public class ConnectActivity extends AppCompatActivity implements ConnectionFragment.OnFragmentInteractionListener,
        VpnStatus.StateListener, VpnStatus.ByteCountListener {
    /**
     * Also used as the log tag for the provisioning request.
     */
    private static final String TAG = ConnectActivity.class.getSimpleName();
    /**
     * The tags let the activity find its fragments again after recreation and replace an old
     * connection screen.
     */
    private static final String CONNECTION_FRAGMENT = "CF";
    private static final String SERVER_LIST_FRAGMENT = "SL";

    /** 1 leaves the servers named SOCIAL out of the list. */
    public static int networkStatus = 0;
    public View actionRefresh;
    public TextView connect_text;
    private PrefManager prefManager;
    private ServerListFragment serverListFragment;

    /**
     * Each state carries a fixed id, and getEnum maps an id back to its state.
     */
    public enum VPN_CONNECTION_STATE {
        NOT_CONNECTED(0), CONNECTING(1), CONNECTED(2);

        private final int id;

        VPN_CONNECTION_STATE(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /** Any other id, such as the stored default -1, is NOT_CONNECTED. */
        public static VPN_CONNECTION_STATE getEnum(int id) {
            // Linear search over the three values. For example, getEnum(2) returns CONNECTED,
            // while getEnum(5) falls through to NOT_CONNECTED.
            for (VPN_CONNECTION_STATE state : values()) {
                if (state.id == id) {
                    return state;
                }
            }
            return NOT_CONNECTED;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        prefManager = new PrefManager(this);
        actionRefresh = findViewById(R.id.action_refresh);
        connect_text = findViewById(R.id.connect_text);
        // After a recreation the fragment manager has already restored the list fragment, so it is
        // looked up by tag first. Adding one unconditionally would stack a second list in the
        // container.
        serverListFragment = (ServerListFragment) getSupportFragmentManager().findFragmentByTag(SERVER_LIST_FRAGMENT);
        if (serverListFragment == null) {
            serverListFragment = new ServerListFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, serverListFragment, SERVER_LIST_FRAGMENT).commit();
        }
        actionRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverListFragment.onRefreshOnClickButoon();
            }
        });
        connect_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickConnect();
            }
        });
        findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings is added on top rather than replacing the list, and put on the back
                // stack so Back removes it and shows the list again.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, new SettingsFragmentTest()).addToBackStack(null).commit();
            }
        });
        // Paired with the removals in onDestroy, so the callbacks stop once the activity is gone.
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
        // Runs until provisioning succeeds once. A failed attempt leaves the flag false, so the
        // next onCreate tries again.
        if (!prefManager.getIsProvisiningDone()) {
            sendProvisiningRequest();
        }
    }

    @Override
    protected void onDestroy() {
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
        super.onDestroy();
    }

    /**
     * Asks the provisioning server, off the main thread, for the servers of the stored account;
     * the list shows them, or a toast the error code.
     */
    public void sendProvisiningRequest() {
        // Credentials and device id are read on the main thread and captured as finals for the
        // worker thread.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        final String username = settings.getString("pref_key_vpn_username", "");
        final String password = settings.getString("pref_key_password", "");
        final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] request = Information.createProvInfo(ConnectActivity.this,
                        ConfigurationConstants.MessageType.PROV, username, password, deviceId);
                // Makes one round over the stored domains. A null reply means no domain answered
                // and is reported as error -1.
                byte[] reply = new HttpRequestClass(ConnectActivity.this).sendHttpsRequest(TAG, 1, null, request, null);
                final int result = reply == null ? -1 : Information.receiveProvInfo(ConnectActivity.this, reply);
                // The flag, the toast and the list fragment are touched on the UI thread.
                // gotProvisiongResponse is called after success and failure alike, so the list is
                // told in either case.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only 0 counts as success. Any other code, including -1, shows the toast
                        // and leaves provisioning to be retried.
                        if (result == 0) {
                            prefManager.setIsProvisiningDone(true);
                        } else {
                            Toast.makeText(ConnectActivity.this, "Provisioning failed, error " + result, Toast.LENGTH_LONG).show();
                        }
                        serverListFragment.gotProvisiongResponse();
                    }
                });
            }
        }).start();
    }

    private void quickConnect() {
        // Checked in order: neither expired nor invalid connects. When both are true, the expiry
        // message wins over the password message.
        if (!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid()) {
            serverListFragment.startQuickConnection();
        } else if (prefManager.isValidityExpired()) {
            Toast.makeText(this, "Your validity expired", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
        }
    }

    /** Shows the connection screen over the list, which stays alive under it. */
    public void connecting(String serverName, int progress) {
        // While connecting, the refresh is disabled and dimmed and the quick-connect text hidden.
        // disConencted undoes all three.
        actionRefresh.setClickable(false);
        actionRefresh.setAlpha(0.5f);
        connect_text.setVisibility(View.GONE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // An earlier connection screen is removed in the same transaction, so only one fragment
        // tagged CF exists.
        Fragment previous = getSupportFragmentManager().findFragmentByTag(CONNECTION_FRAGMENT);
        if (previous != null) {
            transaction.remove(previous);
        }
        // commitNow applies the change at once, so connectionFragment() finds the new screen for
        // the very next state or byte-count update.
        transaction.add(R.id.fragment_container,
                ConnectionFragment.newInstance(serverName, String.valueOf(progress)), CONNECTION_FRAGMENT).commitNow();
    }

    public void cancelConnection() {
        disconenctConnection(false);
    }

    /**
     * Tells the list to drop the connection, then restores the dashboard unless a server change
     * follows.
     */
    public void disconenctConnection(boolean isServerChange) {
        serverListFragment.disconnectConnection(isServerChange);
        disConencted(isServerChange);
    }

    /** Back to the list, unless another server is about to be connected. */
    public void disConencted(boolean isServerChange) {
        // On a server change the connection screen and the disabled controls stay as they are,
        // since connecting replaces the screen for the next server.
        if (isServerChange) {
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CONNECTION_FRAGMENT);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        actionRefresh.setClickable(true);
        actionRefresh.setAlpha(1f);
        connect_text.setVisibility(View.VISIBLE);
    }

    @Override
    public void conenctionFragmentCancelConnection() {
        cancelConnection();
    }

    @Override
    public void conenctionFragmentDisconnectConnection() {
        disconenctConnection(false);
    }

    @Override
    public void updateState(final String state, String message, final VpnStatus.ConnectionStatus level) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The switch to CONNECTED happens only from CONNECTING, so connectionConnected
                // runs once per connection. Later CONNECTED reports find CONNECTED already stored
                // and skip it.
                if ("CONNECTED".equals(state) && prefManager.getConnectionState() == VPN_CONNECTION_STATE.CONNECTING) {
                    prefManager.setConnectionState(VPN_CONNECTION_STATE.CONNECTED);
                    serverListFragment.connectionConnected();
                }
                // Every state level goes to the connection screen when it is attached, whatever
                // the state string.
                ConnectionFragment fragment = connectionFragment();
                if (fragment != null) {
                    fragment.connectionState(level);
                }
            }
        });
    }

    @Override
    public void updateByteCount(final long in, final long out, final long diffIn, final long diffOut) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConnectionFragment fragment = connectionFragment();
                if (fragment != null) {
                    // diffIn and diffOut are shown as rates with "/s", while in and out are shown
                    // as running totals.
                    fragment.receiveTraffic(size(diffIn) + "/s", size(diffOut) + "/s", size(in), size(out));
                }
            }
        });
    }

    private ConnectionFragment connectionFragment() {
        ConnectionFragment fragment = (ConnectionFragment) getSupportFragmentManager().findFragmentByTag(CONNECTION_FRAGMENT);
        // Only an added fragment is returned, so updates that arrive while the screen is absent or
        // being removed are dropped.
        return fragment != null && fragment.isAdded() ? fragment : null;
    }

    private String size(long bytes) {
        // Formats with Android's short size units for the device's locale.
        return Formatter.formatShortFileSize(this, bytes);
    }
}
