// Stand-in for the OpenVPN engine's profile: the engine is not served by any registry.
package de.blinkt.openvpn;

import java.util.UUID;

/**
 * A VPN profile: its name, and the remote and protocol its config gives.
 */
public class VpnProfile {
    public String mName;
    public String mServerName;
    public String mServerPort;
    public boolean mUseUdp;
    private final UUID mUuid = UUID.randomUUID();

    public UUID getUUID() {
        return mUuid;
    }
}
