/*
 * Gets the user's VPN permission through VpnService.prepare, then starts OpenVPNService with the
 * profile UUID passed in EXTRA_KEY. When permission already exists, it calls onActivityResult
 * itself, so both paths share one start step. The activity finishes after that single result.
 */
package com.mirelin.Tunnel;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * Starts the VPN for the profile whose UUID is in EXTRA_KEY, once the user allowed this app to
 * be a VPN.
 */
public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "com.mirelin.Tunnel.LaunchVPN.profileUUID";
    private static final int START_VPN_PROFILE = 70;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, START_VPN_PROFILE);
        } else {
            // prepare returns null when the app may already run a VPN, so the result is passed on
            // as granted.
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN_PROFILE && resultCode == RESULT_OK) {
            Intent start = new Intent(this, OpenVPNService.class);
            start.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, getIntent().getStringExtra(EXTRA_KEY));
            startService(start);
        }
        // Runs even on refusal, so a denied request just closes this screen without starting the
        // service.
        finish();
    }
}
