/*
 * Checks how the dashboard fills its server list from the provisioning server that AppHost starts,
 * and the ping over the configured domains. Each test gets a fresh AppHost. Tests that need the
 * list mark provisioning as done, open ConnectActivity with a stored account, and then ask for a
 * refresh, either by the action button or by calling the list fragment's pull-to-refresh listener.
 * ConnectActivity.networkStatus is static, so tearDown puts it back to 0 after the test that
 * changes it. names is shared with ConnectTest.
 */
package com.mirelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.very_vpn.R;
import com.mirelin.NewDashboard.ConnectActivity;
import com.mirelin.Provisioning.MessageSendingClass;
import com.mirelin.utilities.PrefManager;

import host.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The dashboard's server list from the provisioning stand-in, and the ping. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    private AppHost host;
    private ConnectActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        ConnectActivity.networkStatus = 0;
        host.stop();
    }

    private RecyclerView open(String username, String password) {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("pref_key_vpn_username", username).putString("pref_key_password", password).commit();
        activity = host.start(ConnectActivity.class, null);
        return activity.findViewById(R.id.list_view_server_list);
    }

    /** The rows' server names, after a layout of the list. */
    static List<String> names(RecyclerView list) {
        // RecyclerView only creates rows for what fits its laid-out height, so a tall 480 by 1600
        // layout gives room for every row before the children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_server_name)).getText().toString());
        }
        return names;
    }

    private int logo(RecyclerView list, int row) {
        ImageView logo = list.getChildAt(row).findViewById(R.id.server_logo);
        // The resource id the drawable was created from, so logos compare directly against
        // R.drawable ids.
        return shadowOf(logo.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void refreshShowsTheServersWithTheirLogos() {
        new PrefManager(host.app).setIsProvisiningDone(true);
        final RecyclerView list = open("alice", "secret");
        // With provisioning marked done, opening the dashboard leaves the list empty until a
        // refresh is asked for.
        assertEquals(0, list.getAdapter().getItemCount());

        activity.actionRefresh.performClick();
        AppHost.waitFor(() -> list.getAdapter().getItemCount() > 0);

        assertEquals(java.util.Arrays.asList("Etisalat Dubai", "Etisalat WiFi", "Du Abu Dhabi", "Du WiFi",
                "Direct London", "Social Media"), names(list));
        assertEquals(R.drawable.etisalat, logo(list, 0));
        assertEquals(R.drawable.etisalat_wifi, logo(list, 1));
        assertEquals(R.drawable.du, logo(list, 2));
        assertEquals(R.drawable.du_wifi, logo(list, 3));
        assertEquals(R.drawable.default_flag, logo(list, 4));
        // Positions are zero-based: the first row shows 0.
        assertEquals("0", ((TextView) list.getChildAt(0).findViewById(R.id.position_text)).getText());
        PrefManager prefs = new PrefManager(host.app);
        // app.provider.example is appended after the domain AppHost set.
        assertEquals("localhost:" + host.server.getPort() + ";app.provider.example;", prefs.getDomainNames());
        assertTrue("the stand-in's validity is in the past", prefs.isValidityExpired());
        assertTrue(prefs.getIsProvisiningDone());
    }

    @Test
    public void pullToRefreshOnTheSocialNetworkLeavesOutSocialServers() {
        // Set before opening, so the refresh returns 5 of the 6 servers and leaves the social one
        // out.
        ConnectActivity.networkStatus = 1;
        new PrefManager(host.app).setIsProvisiningDone(true);
        final RecyclerView list = open("alice", "secret");

        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener)
                activity.getSupportFragmentManager().findFragmentByTag("SL")).onRefresh();
        AppHost.waitFor(() -> list.getAdapter().getItemCount() > 0);

        assertEquals(5, list.getAdapter().getItemCount());
        assertTrue(!names(list).contains("Social Media"));
    }

    @Test
    public void emptyPasswordShowsTheErrorAndNoList() {
        final RecyclerView list = open("alice", "");
        // Provisioning fails here, so the wait is for the toast rather than for rows.
        AppHost.waitFor(() -> ShadowToast.getLatestToast() != null);

        // The server's error 101 reaches the user as a toast, and the no-server text stays
        // visible.
        assertEquals("Provisioning failed, error 101", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_server_text).getVisibility());
    }

    @Test
    public void pingReachesTheServerPastADeadDomain() throws Exception {
        // localhost:1 comes first, so the ping must move past a domain nothing answers on and
        // reach the server on the second; lastPingType records the type of message that arrived.
        new PrefManager(host.app).setDomainNames("localhost:1;localhost:" + host.server.getPort() + ";");
        MessageSendingClass.sendPing(host.app);
        assertEquals(20006, host.server.lastPingType);
    }
}
