/*
 * Drives the app under Robolectric through an AppHost that setUp makes fresh for each test and
 * tearDown stops. One test opens WelcomeActivity with the package's launcher intent and walks the
 * two slides. It then checks that the first-launch flag is cleared and that a second launch
 * forwards to ConnectActivity. The other test seeds a username in the default shared preferences
 * and opens the settings fragment from the dashboard. It then checks that preference summaries and
 * stored values follow edits.
 */
package com.mirelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.app.very_vpn.R;
import com.mirelin.NewDashboard.ConnectActivity;
import com.mirelin.NewDashboard.WelcomeActivity;
import com.mirelin.fragments.SettingsFragmentTest;
import com.mirelin.utilities.PrefManager;
import com.mirelin.utilities.WelcomeSlideAdapter;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher's welcome slides, the way to the dashboard, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private WelcomeActivity launch() {
        // The package's own launcher intent is used, so WelcomeActivity is started the way a tap
        // on its icon would start it.
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        return host.start(WelcomeActivity.class, launcher);
    }

    @Test
    public void firstLaunchShowsTheSlidesThenTheDashboard() {
        WelcomeActivity welcome = launch();
        ViewPager pager = welcome.findViewById(R.id.view_pager);
        assertTrue(pager.getAdapter() instanceof WelcomeSlideAdapter);
        assertEquals(2, pager.getAdapter().getCount());

        // The first click on btn_next pages forward instead of leaving, so the pager moves to item
        // 1 and the activity is not finishing.
        welcome.findViewById(R.id.btn_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(welcome.isFinishing());
        // On the last of the two slides the same button ends the welcome flow.
        welcome.findViewById(R.id.btn_next).performClick();

        assertTrue(welcome.isFinishing());
        assertFalse(new PrefManager(host.app).isFirstTimeLaunch());
        host.startRecorded(ConnectActivity.class);

        // With the first-launch flag now false, a second launch must finish at once and start
        // ConnectActivity, which the shadow application records as the next started activity.
        WelcomeActivity second = launch();
        assertTrue(second.isFinishing());
        assertEquals(ConnectActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsShowTheUsernameAndFollowItsChange() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("pref_key_vpn_username", "alice").commit();
        ConnectActivity dashboard = host.start(ConnectActivity.class, null);

        dashboard.findViewById(R.id.action_settings).performClick();
        // The fragment is added with a back-stack entry, so the test waits for that entry before
        // it searches the fragments.
        AppHost.waitFor(() -> dashboard.getSupportFragmentManager().getBackStackEntryCount() == 1);
        SettingsFragmentTest settings = null;
        // The last SettingsFragmentTest found is kept; if there is none, settings stays null and
        // the lookup below throws.
        for (androidx.fragment.app.Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragmentTest) {
                settings = (SettingsFragmentTest) fragment;
            }
        }
        EditTextPreference username = settings.findPreference("pref_key_vpn_username");
        assertEquals("alice", username.getSummary());

        // Setting the text stores the value and refreshes the summary, so both checks below see
        // the new values without reopening the screen.
        username.setText("bob");
        ((EditTextPreference) settings.findPreference("pref_key_password")).setText("secret");

        assertEquals("bob", username.getSummary());
        assertEquals("secret", PreferenceManager.getDefaultSharedPreferences(host.app).getString("pref_key_password", ""));
    }
}
