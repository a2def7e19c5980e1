package com.mirelin.Provisioning;

import java.util.ArrayList;

/**
 * What a provisioning reply holds: an error code (0 when none), the SNI and backup DNS lists and
 * the servers.
 */
public class ServerConfig {
    /**
     * The lists start empty, never null, so a reply without them can still be iterated.
     */
    public int errorCode = 0;
    public ArrayList<String> sniList = new ArrayList<>();
    public ArrayList<String> backupDns = new ArrayList<>();
    public ArrayList<ServerDetails> servers = new ArrayList<>();
}
