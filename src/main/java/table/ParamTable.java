package table;

import java.nio.ByteBuffer;

import app.util.AsciiReader;
import frame.ExtendedFrame;

/**
 * Parameter_Device_Information reply (0x29). extPayload holds the device name ending in NUL, then
 * serial, hardware and software version (u32 each, big-endian), the parameter count and the
 * protocol version.
 */
public final class ParamTable extends ExtendedFrame {
    public final String name;
    // Index in extPayload just past the name's NUL, where the serial number starts.
    public final int offset;

    public ParamTable(byte[] inputBytes) {
        super(inputBytes);
        // The name is read from the start of extPayload. The fields after it are left in place, to
        // be read from offset.
        ByteBuffer buffer = ByteBuffer.wrap(this.extPayload);
        this.name = AsciiReader.readString(buffer);
        this.offset = buffer.position();
    }
}
