package request;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.HashMap;

/**
 * The asynchronous requests on a CH346 SPI IN endpoint and their buffers, keyed alike; active is
 * cleared before they are cancelled.
 */
public class RequestBuffer {
    public UsbEndpoint endpoint;
    public UsbDeviceConnection connection;
    public boolean active;
    public HashMap requests;
    /**
     * Raw types, so the compiler checks neither key nor value types.
     */
    public HashMap buffers;
}
