/*
 * Driver contract: send and sendNow write frames; read may return null, meaning no data.
 */
package app.link;

import android.hardware.usb.UsbDevice;

import frame.ChannelData;
import frame.Frame;

public interface UsbDriver {
    void close(UsbDevice device);
    int open();
    void send(Frame frame);
    void sendNow(Frame frame);
    ChannelData read();
    void setManager(ManagerHolder manager);
}
