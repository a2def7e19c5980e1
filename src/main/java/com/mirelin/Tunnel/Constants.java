/*
 * Holds the fixed name given to the app's VPN profile.
 */
package com.mirelin.Tunnel;

public class Constants {
    public static final String VPN_PROFILE_NAME = "VeryVpnProfile";
}
