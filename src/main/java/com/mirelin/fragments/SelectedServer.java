/*
 * Bundles the address, port, protocol code, SNI list and certificate of the server a connection is
 * made to, all set in the constructor and publicly changeable.
 */
package com.mirelin.fragments;

import java.util.ArrayList;

/**
 * The server a connection is made to.
 */
public class SelectedServer {
    public String ip;
    public int port;
    public int protocol;
    /**
     * The list is kept by reference, not copied.
     */
    public ArrayList<String> sniList;
    public String cert;

    public SelectedServer(String ip, int port, int protocol, ArrayList<String> sniList, String cert) {
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        this.sniList = sniList;
        this.cert = cert;
    }
}
