/*
 * Reacts to USB attach, detach and permission broadcasts for a UsbSerialManager, which must be
 * assigned to the public manager field. Attach and permission broadcasts read the device extra and
 * look up its vendor and product IDs in ProductIdList. A detach of a device found in the manager's
 * connectedDevices map clears its port's data listener and drops its entries from the shared
 * SerialStateStore and ModemStateStore singletons. It then closes the port and removes it from the
 * map.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.Locale;

import usb.serial.UsbSerialManager;
import usb.state.ModemStateStore;
import usb.state.SerialStateStore;
import lorravo.UsbSerialDevice;
import product.ProductIdList;

public class ConnectionListener extends BroadcastReceiver {
  /**
   * While this is null, onReceive ignores all three actions.
   */
  public UsbSerialManager manager;

  @Override
  public final void onReceive(Context context, Intent usbIntent) {
    String action = usbIntent.getAction();
    if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
      if (manager != null) {
        UsbDevice usbDevice = usbIntent.getParcelableExtra("device");
        Locale.getDefault();
        usbDevice.getDeviceName();
        ProductIdList.findProductId(usbDevice.getVendorId(), usbDevice.getProductId());
      }
    } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
      UsbSerialManager usbSerialManager = manager;
      if (usbSerialManager != null) {
        UsbDevice usbDevice = usbIntent.getParcelableExtra("device");
        Locale.getDefault();
        usbDevice.getDeviceName();
        HashMap connectedDevices = usbSerialManager.connectedDevices;
        // A detached device with no entry in connectedDevices leaves every store untouched.
        if (connectedDevices.get(usbDevice) != null) {
          usbDevice.getDeviceName();
          UsbSerialDevice port =
              usbSerialManager.connectedDevices.get(usbDevice);
          if (port != null) {
            port.dataListener = null;
          }
          // Drop the stored line states of the removed device, then close its port.
          SerialStateStore serialStateStore = SerialStateStore.getInstance();
          serialStateStore.modemValues.remove(usbDevice);
          serialStateStore.flowValues.remove(usbDevice);
          ModemStateStore modemStateStore = ModemStateStore.getInstance();
          modemStateStore.modems.remove(usbDevice);
          modemStateStore.flows.remove(usbDevice);
          UsbSerialDevice connectedPort =
              (UsbSerialDevice) connectedDevices.get(usbDevice);
          // The port is closed before its map entry is removed; if the lookup returns null,
          // neither step happens.
          if (connectedPort != null) {
            connectedPort.close();
            connectedDevices.remove(usbDevice);
          }
        }
      }
    } else if ("cn.zenmerel.uartlib.permission".equals(action) && manager != null) {
      UsbDevice usbDevice = usbIntent.getParcelableExtra("device");
      usbIntent.getBooleanExtra("permission", false);
      ProductIdList.findProductId(usbDevice.getVendorId(), usbDevice.getProductId());
    }
  }
}
