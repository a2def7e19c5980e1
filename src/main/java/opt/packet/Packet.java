package opt.packet;

/**
 * A packet's bytes: length() bytes of buffer from bufferOffset on.
 */
public class Packet {
    public byte[] buffer;
    public int bufferOffset;
    private int length;

    /**
     * Holds the given array itself, not a copy; offset and length are not checked against it.
     */
    public Packet(byte[] buffer, int bufferOffset, int length) {
        this.buffer = buffer;
        this.bufferOffset = bufferOffset;
        this.length = length;
    }

    public int length() {
        return length;
    }
}
