/*
 * Reports whether a USB device's vendor and product IDs match any ChipType entry, skipping
 * CH347F_MODE_2 so a device in that mode is always reported unsupported.
 */
package cn.zenmerel.ch347lib.chip;

import android.hardware.usb.UsbDevice;

public class ChipDetector {
    public static boolean isSupportedDevice(UsbDevice usbDevice) {
        for (ChipType chipType : ChipType.values()) {
            // ch347F有两种工作模式 模式2不支持
            if (chipType == ChipType.CH347F_MODE_2) {
                continue;
            }
            if (usbDevice.getVendorId() == chipType.getVid() && usbDevice.getProductId() == chipType.getPid()) {
                return true;
            }
        }
        return false;
    }
}
