// A small replacement written for this project from its callers (app.link.SerialPortDriver,
// SerialReadThread, TaskThread): the usb-serial driver API is served by no registry here.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * One serial port on the bulk endpoints of a USB interface. Bytes go out with bulkTransfer and
 * come in through a UsbRequest; line settings and the DTR/RTS lines are set with the CDC class
 * requests SET_LINE_CODING and SET_CONTROL_LINE_STATE.
 */
public class UsbSerialPort {
    public static final int PARITY_NONE = 0;

    private static final int REQUEST_TYPE_CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_TIMEOUT_MS = 1000;

    private final UsbInterface iface;
    private final UsbEndpoint in;
    private final UsbEndpoint out;
    private UsbDeviceConnection connection;
    private UsbRequest request;
    private boolean dtr;
    private boolean rts;

    UsbSerialPort(UsbInterface iface, UsbEndpoint in, UsbEndpoint out) {
        this.iface = iface;
        this.in = in;
        this.out = out;
    }

    /**
     * Claims the interface and sets up the IN request. The port owns the connection from here on
     * and closes it in {@link #close}.
     */
    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) throw new IOException("Port already open");
        if (connection == null) throw new IOException("No connection");
        if (!connection.claimInterface(iface, true)) throw new IOException("Could not claim interface " + iface.getId());
        UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, in)) {
            connection.releaseInterface(iface);
            throw new IOException("Could not set up the IN request");
        }
        this.request = request;
        this.connection = connection;
    }

    /**
     * Unlike the library, the values get no range check, and stop bits of 1.5 go out as 1.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Line coding: rate (u32, little-endian), stop bits (0 = 1, 1 = 1.5, 2 = 2), parity, data bits.
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        control(SET_LINE_CODING, 0, coding);
    }

    public void setDTR(boolean value) throws IOException {
        dtr = value;
        control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    public void setRTS(boolean value) throws IOException {
        rts = value;
        control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    private void control(int request, int value, byte[] data) throws IOException {
        checkOpen();
        int length = data == null ? 0 : data.length;
        if (connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, request, value, iface.getId(), data, length, CONTROL_TIMEOUT_MS) < 0) {
            throw new IOException("Control request 0x" + Integer.toHexString(request) + " failed");
        }
    }

    public void write(byte[] src, int timeoutMs) throws IOException {
        checkOpen();
        // One transfer carries the whole array, where the library splits it into chunks.
        int sent = connection.bulkTransfer(out, src, src.length, timeoutMs);
        if (sent != src.length) {
            throw new SerialTimeoutException("Wrote " + Math.max(sent, 0) + " of " + src.length + " bytes in " + timeoutMs + " ms");
        }
    }

    /**
     * Reads into dest and returns the count, 0 when nothing came within the timeout. One byte is
     * asked for at a time: under Robolectric a queued request completes only once its whole buffer
     * is filled, so a larger request would hold back a short frame until more bytes arrive.
     */
    public int read(byte[] dest, int timeoutMs) throws IOException {
        checkOpen();
        ByteBuffer buffer = ByteBuffer.wrap(dest, 0, Math.min(dest.length, 1));
        if (!request.queue(buffer)) throw new IOException("Could not queue the IN request");
        UsbRequest done;
        try {
            done = connection.requestWait(timeoutMs);
        } catch (TimeoutException e) {
            // The cancelled request still completes; it is collected here so the next read can queue it.
            request.cancel();
            done = connection.requestWait();
        }
        if (done != request) throw new IOException("IN request failed");
        return buffer.position();
    }

    public boolean isOpen() {
        return connection != null;
    }

    public void close() throws IOException {
        // A second close returns quietly here, where the library throws an IOException.
        if (connection == null) return;
        request.close();
        connection.releaseInterface(iface);
        connection.close();
        request = null;
        connection = null;
    }

    private void checkOpen() throws IOException {
        if (connection == null) throw new IOException("Port not open");
    }
}
