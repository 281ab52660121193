// A small replacement written for this project from its callers (app.link.SerialPortDriver,
// MainActivity): the usb-serial driver API is served by no registry here.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Finds the serial port of a USB device: the first vendor-specific or CDC-data interface that has
 * a bulk IN and a bulk OUT endpoint.
 */
public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /**
     * Returns a driver for the device, or null when it has no such interface.
     */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            int cls = iface.getInterfaceClass();
            // Matches on interface class alone, where the library's default prober looks up vendor
            // and product IDs.
            if (cls != UsbConstants.USB_CLASS_VENDOR_SPEC && cls != UsbConstants.USB_CLASS_CDC_DATA) continue;
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < iface.getEndpointCount(); e++) {
                UsbEndpoint ep = iface.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                else out = ep;
            }
            if (in != null && out != null) return new UsbSerialDriver(new UsbSerialPort(iface, in, out));
        }
        return null;
    }
}
