package com.talberex.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.link.ConnectionManager;

/**
 * MainActivity's USB receiver: a granted permission or an attached device opens the device, a
 * detached one is closed.
 */
public final class UsbReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public UsbReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // Broadcasts without a device extra are ignored, whatever their action.
        if (device == null) return;
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            ConnectionManager connectionManager = ConnectionManager.getInstance();
            // State is reset before the close, so it is 0 even when no driver is set.
            connectionManager.state = 0;
            if (connectionManager.driver != null) connectionManager.driver.close(device);
            // Mode 0 is posted to the UI thread after the device is closed.
            activity.runOnUiThread(new MainUiTask(activity, 0));
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            // An attach opens the device straight away, with no permission check here.
            activity.openUsbDevice(device);
        } else if (((UsbManager) context.getSystemService(Context.USB_SERVICE)).hasPermission(device)) {
            // The permission PendingIntent is immutable, so the grant is read from the manager.
            activity.openUsbDevice(device);
        }
    }
}
