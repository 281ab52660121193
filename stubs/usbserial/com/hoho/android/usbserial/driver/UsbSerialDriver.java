// A small replacement written for this project from its callers (app.link.SerialPortDriver,
// MainActivity): the usb-serial driver API is served by no registry here.
package com.hoho.android.usbserial.driver;

import java.util.Collections;
import java.util.List;

/**
 * A probed device and its serial ports (one here).
 */
public class UsbSerialDriver {
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbSerialPort port) {
        // Always one port; library drivers may list several.
        ports = Collections.singletonList(port);
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
