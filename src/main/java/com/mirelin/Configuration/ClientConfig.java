/*
 * Holds the settings of one OpenVPN client profile, filled in through setters, and turns them into
 * the text of a client config in createConfig. Nothing checks the values. A setter that is never
 * called leaves null, 0 or false, and createConfig writes that as it stands, so all setters should
 * run before createConfig.
 */
package com.mirelin.Configuration;

import android.content.Context;

/**
 * The values of an OpenVPN client profile, and the config text made from them.
 */
public class ClientConfig {
    /**
     * Written alone as the config's first line, with no directive in front of it.
     */
    private String clientName;
    private String protocol;
    private int localPort;
    private String cipherMethod;
    private boolean compression;
    private boolean replay;
    private int verbLevel;
    private String ip;
    private String subnet;
    private String excludedRoutes;

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setCipherMethod(String cipherMethod) {
        this.cipherMethod = cipherMethod;
    }

    public void setCompression(boolean compression) {
        this.compression = compression;
    }

    public void setReplay(boolean replay) {
        this.replay = replay;
    }

    public void setVerbLevel(int verbLevel) {
        this.verbLevel = verbLevel;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setSubnet(String subnet) {
        this.subnet = subnet;
    }

    public void setExcludedRoutes(String excludedRoutes) {
        this.excludedRoutes = excludedRoutes;
    }

    /**
     * The client config: the remote is ip and localPort, the excluded route bypasses the VPN,
     * and the certificate is the CA the server is checked against.
     */
    public StringBuilder createConfig(Context context, String certificate) {
        StringBuilder config = new StringBuilder();
        config.append(clientName).append('\n');
        config.append("dev tun\n");
        // Only the exact string "udp" gives proto udp. Any other value, including null or "UDP",
        // gives tcp-client.
        config.append("proto ").append("udp".equals(protocol) ? "udp" : "tcp-client").append('\n');
        config.append("remote ").append(ip).append(' ').append(localPort).append('\n');
        config.append("cipher ").append(cipherMethod).append('\n');
        // A comp-lzo line is always written, with yes or no, so the choice is always explicit in
        // the config.
        config.append(compression ? "comp-lzo yes\n" : "comp-lzo no\n");
        // A directive is written only when replay is false. With replay true, no replay line
        // appears at all.
        if (!replay) {
            config.append("no-replay\n");
        }
        config.append("verb ").append(verbLevel).append('\n');
        if (excludedRoutes != null) {
            config.append("route ").append(excludedRoutes).append(' ').append(subnet).append(" net_gateway\n");
        }
        // Trimming keeps surrounding whitespace or newlines from leaving blank lines inside the ca
        // block. A null certificate leaves the block out.
        if (certificate != null) {
            config.append("<ca>\n").append(certificate.trim()).append("\n</ca>\n");
        }
        return config;
    }
}
