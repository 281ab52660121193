package telemetry;

import java.nio.ByteBuffer;

import frame.Frame;

/**
 * Attitude frame (0x1E): pitch, roll and yaw as big-endian i16 in radians × 10000, kept here in
 * degrees.
 */
public final class AttitudeFrame extends Frame {
    public float roll;
    public float yaw;

    public AttitudeFrame(Frame frame) {
        super(frame.raw);
        // A shorter payload leaves every angle at 0.
        if (payload.length < 6) {
            return;
        }
        ByteBuffer wrap = ByteBuffer.wrap(payload);
        // Pitch is skipped; only roll and yaw are kept.
        wrap.getShort();
        // For example 5236 is 0.5236 rad, which is 30 degrees.
        roll = (float) Math.toDegrees(wrap.getShort() / 10000.0);
        yaw = (float) Math.toDegrees(wrap.getShort() / 10000.0);
    }
}
