/*
 * Exposes the message framing of one shared PacketStructure as static methods, and encrypts or
 * decrypts whole messages with ProtectedEncryption. encrypt and decrypt use only the first length
 * bytes of the array and turn any failure into null, so callers check for null instead of catching
 * exceptions.
 */
package com.mirelin.Provisioning;

import com.mirelin.Tunnel.PacketStructure;
import com.mirelin.utilities.ProtectedEncryption;

import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * Static access to PacketStructure's framing, and the AES encryption of the provisioning messages.
 */
public class PacktUtil {
    /**
     * One instance serves all callers, since PacketStructure keeps no fields and all framing state
     * lives in the buffers passed in.
     */
    private static final PacketStructure FRAMING = new PacketStructure();

    public static void prepareMessage(byte[] buffer, int messageType) {
        FRAMING.prepareMessage(buffer, messageType);
    }

    public static void addAttr(int type, byte[] value, byte[] buffer) {
        FRAMING.addAttribute(type, value, buffer);
    }

    public static int twoByteToInt(byte[] buffer, int offset) {
        return FRAMING.twoByteToInt(buffer, offset);
    }

    public static byte[] encrypt(byte[] message, int length) {
        try {
            // Copying the first length bytes drops the unused tail of a larger working buffer.
            return ProtectedEncryption.encodeFile(key(), Arrays.copyOf(message, length));
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns null when the data cannot be decrypted. */
    public static byte[] decrypt(byte[] data, int length) {
        try {
            return ProtectedEncryption.decodeFile(key(), Arrays.copyOf(data, length));
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKey key() throws Exception {
        // The key is derived again on every call from the same fixed arguments.
        return ProtectedEncryption.generateKey("20001", "provisioning", "very_vpn");
    }
}
