/*
 * Holds one completed read: the source endpoint, the buffer's backing array, and the count of
 * valid leading bytes.
 */
package lorravo;

import android.hardware.usb.UsbEndpoint;

public final class DataPacket {
    public final UsbEndpoint endpoint;
    public final byte[] data;
    public final int length;

    public DataPacket(UsbEndpoint endpoint, byte[] data, int length) {
        this.endpoint = endpoint;
        this.data = data;
        this.length = length;
    }
}
