/*
 * Drives a USB serial link through the usb-serial-for-android library. open() opens the device's
 * first port and sets it to baudRate, then starts two threads: a SerialReadThread that feeds
 * incoming bytes to parser, and a mode-0 TaskThread that writes out frames from writeQueue. Both
 * threads check the shared running flag on every pass. close() clears that flag, interrupts the
 * threads and releases the port.
 */
package app.link;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import app.parser.FrameParser;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.talberex.app.activity.ActivityRef;
import frame.ChannelData;
import frame.Frame;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 通过 USB 串口收发帧的驱动
 */
public final class SerialPortDriver implements UsbDriver {

    public final UsbManager usbManager;
    public final UsbDevice device;
    public final int baudRate;
    /**
     * Unbounded queue: send adds to it and the writer thread drains it in order.
     */
    public final LinkedBlockingQueue<Frame> writeQueue = new LinkedBlockingQueue<>();
    /**
     * Set before the threads start and cleared by close; each thread exits on the first pass that
     * sees it false.
     */
    public boolean running;
    public UsbSerialPort serialPort;
    public SerialReadThread readThread;
    public TaskThread writeThread;
    public final ActivityRef owner;
    public final FrameParser parser = new FrameParser();
    /**
     * 1 means the port is open and both threads are running, 0 means closed or the port did not
     * report open, and -1 means open threw.
     */
    public int status = 0;

    public SerialPortDriver(UsbManager usbManager, UsbDevice device, int baudRate, ActivityRef owner) {
        this.usbManager = usbManager;
        this.device = device;
        this.baudRate = baudRate;
        this.owner = owner;
    }


    @Override
    public void send(Frame frame) {
        // add never blocks on an unbounded queue, so callers never wait for the USB write.
        writeQueue.add(frame);
    }

    @Override
    public void close(UsbDevice device) {
        status = 0;
        running = false;
        try {
            // If open never started the threads, the field is null and the NullPointerException is
            // ignored; finally clears the field in both cases.
            readThread.interrupt();
        } catch (Exception ignored) {
        } finally {
            readThread = null;
        }
        try {
            // Interrupting makes a blocked writeQueue.take throw, so the writer wakes up, sees
            // running false and returns.
            writeThread.interrupt();
        } catch (Exception ignored) {
        } finally {
            writeThread = null;
        }
        UsbSerialDriver serialDriver = UsbSerialProber.getDefaultProber().probeDevice(device);
        List<UsbSerialPort> ports = serialDriver.getPorts();
        int count = ports.size();
        for (int i = 0; i < count; i++) {
            UsbSerialPort port = ports.get(i);
            if (port == null) continue;
            try {
                // DTR and RTS are lowered and the port opened earlier is closed. An exception skips
                // the close.
                serialPort.setDTR(false);
                serialPort.setRTS(false);
                serialPort.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void sendNow(Frame frame) {
        try {
            // Writes on the caller's thread with a 10 ms timeout and skips writeQueue, so it can
            // interleave with frames the writer thread is sending.
            serialPort.write(frame.raw, 10);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setManager(ManagerHolder manager) {
        parser.manager = manager;
    }

    @Override
    public ChannelData read() {
        ActivityRef holder = owner;
        ChannelData data;
        if (null == holder) {
            data = null;
        } else {
            // Channel data here comes from the activity, not from the serial port.
            data = holder.activity.buildRcFrame();
        }
        return data;
    }

    @Override
    public int open() {
        final UsbDevice usbDevice = device;

        UsbDeviceConnection connection = null;
        try {

            connection = usbManager.openDevice(usbDevice);
            UsbSerialProber prober = UsbSerialProber.getDefaultProber();
            List<UsbSerialPort> portList = prober.probeDevice(usbDevice).getPorts();
            // Only the first port is used; an empty list throws and open returns -1.
            serialPort = portList.get(0);
            serialPort.open(connection);
            serialPort.setDTR(true);
            serialPort.setRTS(true);
            // 8 data bits, 1 stop bit, no parity.
            serialPort.setParameters(baudRate, 8, 1, UsbSerialPort.PARITY_NONE);
            if (serialPort.isOpen()) {
                // running must be true before the threads start, or each would return on its first
                // check.
                running = true;
                readThread = new SerialReadThread(this);
                writeThread = new TaskThread(this, 0);
                readThread.start();
                writeThread.start();
                status = 1;
            } else {
                status = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // What opened before the failure is released: the port, then the connection.
            try {
                // If the failure came before a port was picked, this throws and is ignored.
                serialPort.close();
            } catch (Exception ignored) {
            }
            if (connection != null) connection.close();
            status = -1;
        }

        return status;
    }
}
