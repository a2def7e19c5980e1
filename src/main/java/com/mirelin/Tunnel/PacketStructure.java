package com.mirelin.Tunnel;

/**
 * The message framing: a 2-byte type, a 2-byte total length (header included), then attributes,
 * each a 2-byte type, a 2-byte value length and the value. All numbers are big-endian.
 */
public class PacketStructure {

    public void prepareMessage(byte[] buffer, int messageType) {
        putTwoBytes(buffer, 0, messageType);
        putTwoBytes(buffer, 2, 4);
    }

    public void addAttribute(int type, int value, byte[] buffer) {
        // The value goes out as two bytes; bits above the low 16 are dropped.
        addAttribute(type, new byte[]{(byte) (value >> 8), (byte) value}, buffer);
    }

    public void addAttribute(int type, byte[] value, byte[] buffer) {
        // The length field doubles as the write offset, so prepareMessage must run first. After
        // it, a 3-byte value fills offsets 4 to 10 and the length becomes 11. Nothing checks that
        // the buffer is big enough.
        int offset = twoByteToInt(buffer, 2);
        putTwoBytes(buffer, offset, type);
        putTwoBytes(buffer, offset + 2, value.length);
        System.arraycopy(value, 0, buffer, offset + 4, value.length);
        putTwoBytes(buffer, 2, offset + 4 + value.length);
    }

    public int twoByteToInt(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff);
    }

    private static void putTwoBytes(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
    }
}
