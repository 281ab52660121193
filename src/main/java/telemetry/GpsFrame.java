package telemetry;

import frame.Frame;

/**
 * GPS frame (0x02): latitude, longitude (i32), speed, heading, altitude (u16, +1000 m), satellites
 * (u8); TelemetryFrameHandler reads the payload into the fields.
 */
public final class GpsFrame extends Frame {
    public int speed;
    public int altitude;
    public int satellites;

    /**
     * Parses nothing; every field stays 0 until the payload is read into it.
     */
    public GpsFrame(byte[] inputBytes) {
        super(inputBytes);
    }
}
