/*
 * Shows the app's preference screen and keeps the username preference's summary equal to the
 * stored username. super.onCreate calls onCreatePreferences, which inflates the XML, so onCreate
 * can already find the username preference. The fragment listens for preference changes while it
 * is visible and stops in onPause. onSharedPreferenceChanged refreshes the summary when the
 * username changes and logs changes to the username and password keys.
 */
package com.mirelin.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.app.very_vpn.R;

import opt.log.OmLogger;

public class SettingsFragmentTest extends PreferenceFragmentCompat
                        implements SharedPreferences.OnSharedPreferenceChangeListener{
    /**
     * These strings serve both as preference keys in the XML and as SharedPreferences keys.
     */
    private static final String USERNAME = "pref_key_vpn_username";
    private static final String PASSWORD = "pref_key_password";
    private static final String TAG = SettingsFragmentTest.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A username never saved yet yields "", so the summary starts empty.
        Preference username = findPreference(USERNAME);
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        String userLogin = prefs.getString(USERNAME, "");
        username.setSummary(userLogin);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Replaces the default background of the preference list with the home screen colour.
        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.home_screen_background));
        return view;
    }



    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setHasOptionsMenu(true);
        addPreferencesFromResource(R.xml.app_settings_preference);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // Registration here and in onResume is paired with the removal in onPause.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored; only the username changes any view.
        if (key.equals(USERNAME)) {
            Preference username = findPreference(key);
            username.setSummary(sharedPreferences.getString(key, ""));
            OmLogger.logger.info(TAG,"onSharedPreferenceChanged: UserNameChanged");
        } else if (key.equals(PASSWORD)) {
        OmLogger.logger.info(TAG,"onSharedPreferenceChanged: PasswordChanged");

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering while paused stops summary updates on a screen that is not visible.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
