/*
 * Splits a received frame into raw bytes and a payload. getType and toString resolve header bytes
 * to FrameType and DeviceAddress constants through FrameMatcher, and throw ErrorSupplier's
 * exceptions when no constant matches.
 */
package frame;

import java.util.Arrays;

import app.protocol.FrameType;

public class Frame {
    public final byte[] payload;
    public final byte[] raw;

    // Layout: address, size, type, payload..., crc
    public Frame(byte[] inputBytes) {
        // The caller's array is kept as is, so later writes to it change raw.
        this.raw = inputBytes;
        byte addr = inputBytes[0];
        byte size = inputBytes[1];
        byte type = inputBytes[2];
        byte crc = inputBytes[inputBytes.length - 1];
        // Payload drops the three header bytes and the trailing crc: an 8-byte frame gives 4 bytes
        // from index 3. Input under 4 bytes throws.
        this.payload = new byte[inputBytes.length - 4];
        System.arraycopy(inputBytes, 3, this.payload, 0, this.payload.length);
    }

    public final FrameType getType() {
        return Arrays.stream(FrameType.values()).filter(new FrameMatcher(this, 0)).findAny().orElseThrow(new ErrorSupplier(0));
    }

    @Override
    public String toString() {
        return Arrays.stream(app.protocol.DeviceAddress.values()).filter(new FrameMatcher(this, 1)).findAny().orElseThrow(new ErrorSupplier(1)).name() + " " + getType().name() + " raw: " + app.util.ByteUtils.toHex(this.raw);
    }
}
