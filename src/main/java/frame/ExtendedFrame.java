/*
 * Splits a frame that carries destination and origin bytes before its payload, keeping the payload
 * after those bytes apart from Frame's own payload.
 */
package frame;

import java.util.Arrays;

public abstract class ExtendedFrame extends Frame {
    public final byte[] extPayload;

    // Extended frames carry destination and origin bytes before the payload
    public ExtendedFrame(byte[] inputBytes) {
        super(inputBytes);
        // Skips five leading bytes and the trailing crc, so a 10-byte frame gives a 4-byte
        // extPayload copied from indices 5 to 8. Input shorter than 6 bytes throws.
        this.extPayload = new byte[inputBytes.length - 6];
        System.arraycopy(inputBytes, 5, this.extPayload, 0, this.extPayload.length);
    }

    @Override
    public String toString() {
        // Byte 0 names the device, byte 2 the type, and either lookup throws if nothing matches.
        return Arrays.stream(app.protocol.DeviceAddress.values()).filter(new FrameMatcher(this, 1)).findAny().orElseThrow(new ErrorSupplier(1)).name() + " " + getType().name() + " extPayload: " + app.util.ByteUtils.toHex(this.extPayload);
    }
}
