package telemetry;

import frame.Frame;

/**
 * Link statistics frame (0x14), ten bytes: uplink RSSI 1 and 2, uplink LQ, uplink SNR, active
 * antenna, RF mode, TX power index, downlink RSSI, downlink LQ, downlink SNR.
 */
public final class LinkStatisticsFrame extends Frame {
    public int upLinkQuality;
    public int power;
    public int downLinkQuality;

    public LinkStatisticsFrame(Frame frame) {
        super(frame.raw);
        // A shorter payload leaves every value at 0.
        if (payload.length < 10) {
            return;
        }
        // Maps the TX power index to mW. For example index 3 gives 100, and an index past the
        // table gives 0.
        int[] POWER_VALUES = {0, 10, 25, 100, 500, 1000, 2000, 250, 50};
        // Bytes 2, 6 and 8 are the only ones read.
        upLinkQuality = payload[2] & 0xff;
        int pwr = payload[6] & 0xff;
        power = (pwr < POWER_VALUES.length) ? POWER_VALUES[pwr] : 0;
        downLinkQuality = payload[8] & 0xff;
    }
}
