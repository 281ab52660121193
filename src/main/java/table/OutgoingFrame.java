package table;

import app.protocol.DeviceAddress;
import app.protocol.FrameType;
import app.util.Crc8;
import frame.ExtendedFrame;

/**
 * An extended frame the app sends to the module: parameter reads and writes.
 */
public final class OutgoingFrame extends ExtendedFrame {
    public OutgoingFrame(byte[] inputBytes) {
        super(inputBytes);
    }

    // Parameter_Settings_Read: address, length 6, type, destination, origin, field, chunk, crc.
    public static OutgoingFrame build(DeviceAddress dest, DeviceAddress origin, int field, int chunk) {
        // Length 6 counts type, destination, origin, field, chunk and crc. field and chunk are cut
        // to one byte, so 256 is sent as 0.
        byte[] payload = new byte[]{DeviceAddress.Flight_controller.val(), 6, FrameType.Parameter_Settings_Read.val(), dest.val(), origin.val(), (byte) field, (byte) chunk, 0};
        // CRC over the 5 bytes from the type, written into the last byte.
        payload[7] = (byte) Crc8.crc8(payload, 5);
        return new OutgoingFrame(payload);
    }
}
