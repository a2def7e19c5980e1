// Stand-in for the OpenVPN engine's profile store: the engine is not served by any registry.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the profiles of this run by UUID, and which one is connected.
 */
public class ProfileManager {
    private static ProfileManager instance;
    private static VpnProfile connectedProfile;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    /** The latest profile of that name, or null. */
    public synchronized VpnProfile getProfileByName(String name) {
        VpnProfile found = null;
        for (VpnProfile profile : profiles.values()) {
            if (profile.mName != null && profile.mName.equals(name)) {
                found = profile;
            }
        }
        return found;
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    /**
     * Nothing reaches disk here, unlike the engine's store, which writes each profile to the app's
     * files; profiles vanish with the process.
     */
    public void saveProfile(Context context, VpnProfile profile) {
        addProfile(profile);
    }

    /** The profiles live in memory for the run, so the list is kept as it is. */
    public void saveProfileList(Context context) {
    }

    public static synchronized VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    static synchronized void setConnectedVpnProfile(VpnProfile profile) {
        connectedProfile = profile;
    }

    public static synchronized void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }
}
