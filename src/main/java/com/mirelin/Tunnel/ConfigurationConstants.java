/*
 * Enums used by the tunnel code. MessageType.PROV tags the provisioning request that
 * ConnectActivity builds.
 */
package com.mirelin.Tunnel;

public class ConfigurationConstants {

    public enum MessageType {PROV, SETTINGS_UPDATE, REGISTRAR}

    public enum CarrierType {DIRECT, DU, ETISALAT}
}
