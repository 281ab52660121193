package app.usb.util;

public class ByteReader {
    /** Little-endian 16-bit word at offset. */
    public static short readWord(byte[] data, int offset) {
        // Needs two bytes from offset. For example, {0x34, 0x12} gives 0x1234, and the cast drops
        // the high byte's sign bits.
        return (short) ((data[offset] & 0xFF) | (data[offset + 1] << 8));
    }
}
