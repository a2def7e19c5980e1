// Stand-in for the OpenVPN engine's config parser: the engine is not served by any registry.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an OpenVPN config: one directive a line, and inline blocks such as <ca>...</ca>.
 */
public class ConfigParser {
    private final Map<String, String[]> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        for (String line; (line = lines.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder block = new StringBuilder();
                for (String inner; !("</" + tag + ">").equals(inner = lines.readLine()); ) {
                    if (inner == null) {
                        throw new IOException("Unterminated <" + tag + ">");
                    }
                    block.append(inner).append('\n');
                }
                options.put(tag, new String[]{tag, block.toString()});
            } else {
                String[] words = line.split("\\s+");
                // A repeated directive replaces the earlier one, so only the last remote line
                // counts; the engine's parser keeps every occurrence, such as several remote
                // lines.
                options.put(words[0], words);
            }
        }
    }

    public VpnProfile convertProfile() throws IOException {
        String[] remote = options.get("remote");
        if (remote == null || remote.length < 2) {
            throw new IOException("The config has no remote");
        }
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote[1];
        profile.mServerPort = remote.length > 2 ? remote[2] : "1194";
        String[] proto = options.get("proto");
        profile.mUseUdp = proto == null || proto[1].startsWith("udp");
        return profile;
    }
}
