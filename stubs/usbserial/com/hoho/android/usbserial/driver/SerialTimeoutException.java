// A small replacement written for this project from its callers (app.link.SerialReadThread,
// app.link.TaskThread): the usb-serial driver API is served by no registry here.
package com.hoho.android.usbserial.driver;

import java.io.InterruptedIOException;

/**
 * Thrown by {@link UsbSerialPort#write} when the bytes did not go out within the timeout.
 */
public class SerialTimeoutException extends InterruptedIOException {
    public SerialTimeoutException(String message) {
        super(message);
    }
}
