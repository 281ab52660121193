package app.util;

import java.nio.ByteBuffer;

public class AsciiReader {

    // Skips control characters; a NUL ends the string unless it follows 0x01.
    public static String readString(ByteBuffer buf) {
        StringBuilder sb = new StringBuilder();
        byte previous = 0;
        while (buf.hasRemaining()) {
            byte c = buf.get();
            // A NUL is kept only right after 0x01; since 0x01 is itself a skipped control byte,
            // "A",0x01,0x00,"B" reads as "AB".
            if((c < 0x01 || c > 0x1F)&&(c!=0x7F)) {
                if (previous == 0x01 && c == '\0')
                    continue;
                else if (c == '\0') break;
                sb.append((char) c);
            }
            // Updated only for printable bytes and NUL, never for control bytes.
            previous = c;
        }
        return sb.toString();
    }
}
