package app.util;

public class ByteUtils {

    // Upper-case hex, two digits and a space per byte, e.g. "C8 04 0B "; null gives "null".
    public static String toHex(byte[] data) {
        if (data == null) {
            return "null";
        }
        // Three characters per byte, so the builder never has to grow.
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            // The 0xFF mask keeps negative bytes to two digits, e.g. -1 gives "FF".
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString();
    }
}
