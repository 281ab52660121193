/*
 * Reads a sync interval from an extended frame's payload, big-endian, and prints it as a packet
 * rate in Hz.
 */
package frame;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public final class SyncFrame extends ExtendedFrame {
    public long rate;

    public SyncFrame(byte[] inputBytes) {
        super(inputBytes);
        ByteBuffer buffer = ByteBuffer.wrap(this.extPayload).order(ByteOrder.BIG_ENDIAN);
        // An empty extPayload throws here. For sub type 16, fewer than nine bytes throws during
        // the int reads.
        byte subType = buffer.get();
        // Sub type 16 carries the packet interval followed by a second value that is skipped
        if (16 == subType) {
            this.rate = buffer.getInt();
            int rfRate = buffer.getInt();
        } else if (1 <= subType && 9 >= subType) {
            // Any other sub type leaves rate at 0.
            Log.v("i", "Reserved frame!");
        }
    }

    @Override
    public final String toString() {
        // Rate counts tenths of a microsecond, so the printed rate is 1e7/rate: 40000 prints
        // 250Hz, and 0 prints Infinity.
        return "TXRCSyncFrame{RateInHz=" + String.format(Locale.CHINA, "包速率： %.0fHz", 1.0d / (this.rate / 1.0E7d)) + "rawData=" + app.util.ByteUtils.toHex(super.raw) + "}";
    }
}
