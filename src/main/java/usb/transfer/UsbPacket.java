/*
 * Message carrying only the USB endpoint a transfer arrived from.
 */
package usb.transfer;

import android.hardware.usb.UsbEndpoint;

public final class UsbPacket {
    public UsbEndpoint endpoint;
}
