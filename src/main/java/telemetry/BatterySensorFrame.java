package telemetry;

import frame.Frame;

/**
 * Battery sensor frame (0x08): voltage, current (u16), capacity (u24), remaining percent (u8);
 * TelemetryFrameHandler reads the payload into remaining.
 */
public final class BatterySensorFrame extends Frame {
    public int remaining;

    /**
     * Only keeps the raw bytes; remaining stays 0 here.
     */
    public BatterySensorFrame(byte[] inputBytes) {
        super(inputBytes);
    }
}
