/*
 * Holds the settings of one tunnel connection: the local address and port on the proxy side, and
 * the remote server's IP, port and SNI name. Values are set one by one. Of these, only the local
 * port and the three remote fields can be read back.
 */
package com.mirelin.Tunnel;

/**
 * The tunnel's settings for one connection: the local proxy end and the remote server.
 */
public class Config {
    private String localIp;
    private int localPort;
    private int clientChildCount;
    private int clientMppc;
    private String remoteIp;
    private int remotePort;
    private String sni;

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setClientChildCount(int clientChildCount) {
        this.clientChildCount = clientChildCount;
    }

    public void setClientMppc(int clientMppc) {
        this.clientMppc = clientMppc;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public String getSni() {
        return sni;
    }

    public void setSni(String sni) {
        this.sni = sni;
    }
}
