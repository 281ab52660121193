package frame;

import java.util.function.Predicate;

import app.protocol.DeviceAddress;
import app.protocol.FrameType;

/**
 * Matches enum constants against header bytes of one frame; each constant's val() is a byte, as the
 * header byte is, so codes above 0x7F match too.
 */
public final class FrameMatcher implements Predicate<Object> {
    // 0 matches the frame type byte, anything else the device address byte
    public final int kind;
    public final Frame frame;
    @Override
    public final boolean test(Object item) {
        switch(this.kind) {
            case 0:
                // Casts without checking, so an object of the wrong enum type throws
                // ClassCastException.
                return ((FrameType)item).val() == this.frame.raw[2];
            default:
                return ((DeviceAddress)item).val() == this.frame.raw[0];
        }
    }

    public FrameMatcher(Frame frame, int kind) {
        super();
        this.kind = kind;
        this.frame = frame;
    }
}
