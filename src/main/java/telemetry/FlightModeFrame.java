package telemetry;

import java.nio.ByteBuffer;

import app.util.AsciiReader;
import frame.Frame;

/**
 * Flight mode frame (0x21): the mode name, ending in NUL.
 */
public final class FlightModeFrame extends Frame {
    public final String mode;

    public FlightModeFrame(Frame frame) {
        super(frame.raw);
        // Reads from the start of the payload up to the NUL.
        mode = AsciiReader.readString(ByteBuffer.wrap(payload));
    }
}
