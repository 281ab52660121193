package usbcontext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import app.usb.channel.UsbChannelManager;
import usbcontrol.UsbDeviceManager;

/**
 * USB broadcasts for the CH347 manager: a detached device's channel is closed, then dropped from
 * connectedDevices. Does nothing while manager is null.
 */
public class ConnectionReceiver extends BroadcastReceiver {
    public UsbDeviceManager manager;

    @Override
    public final void onReceive(Context context, Intent usbIntent) {
        // Only detach broadcasts act. The device extra is the key into connectedDevices.
        if (manager != null && "android.hardware.usb.action.USB_DEVICE_DETACHED".equals(usbIntent.getAction())) {
            UsbDevice usbDevice = usbIntent.getParcelableExtra("device");
            UsbChannelManager channel = (UsbChannelManager) manager.connectedDevices.get(usbDevice);
            // A device with no entry is ignored, so a second detach for the same device does
            // nothing.
            if (channel != null) {
                channel.close();
                manager.connectedDevices.remove(usbDevice);
            }
        }
    }
}
