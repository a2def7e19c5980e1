/*
 * Carries one server from the provisioning reply: name, address, port, protocol code, certificate
 * and SNI names, plus the selection flag of its row in the list. sniList and isSelected are public
 * as well as reachable through methods, so they can be changed directly.
 */
package com.mirelin.Provisioning;

import java.util.ArrayList;

/**
 * One VPN server of the provisioning reply, and whether its row is selected.
 */
public class ServerDetails {
    private String name;
    private String ip;
    private int port;
    private int protocol;
    private String certificate;
    /**
     * getSniList returns this same list, so changes made through it alter this server's list.
     */
    public ArrayList<String> sniList = new ArrayList<>();
    public boolean isSelected = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public ArrayList<String> getSniList() {
        return sniList;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
