/*
 * Drives a port's modem-control register through vendor control transfers. setDtr and setRts read
 * the cached modem byte for the device and port from SerialStateStore, change bit 0x20 or 0x40,
 * and send the byte via writeControlRegister. They store the byte back only when the write
 * succeeds and return false on any failure.
 */
package usb.state;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import app.error.DeviceNotConnectedException;

public class SerialLineControl {
    /**
     * Sends the inverted byte as wValue. Ports 0 and 1 use request serialId - 0x5C (low byte 0xA4
     * or 0xA5), and ports 2 and 3 use serialId - 0x4E (0xB4 or 0xB5). Any higher port returns -1
     * without a transfer.
     */
    public static int writeControlRegister(UsbDeviceConnection connection, int serialId, int value) {
        // Masks to one byte before inversion, so 0xC3 passed as byte -61 becomes 195, and ~195 has
        // low byte 0x3C.
        value = value & 0x000000FF;

        if (serialId <= 1) {
            int index = (byte) serialId - 0x5C;
            return connection.controlTransfer(
                    UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR,
                    index,
                    ~value,
                    0, null, 0, 2000);
        } else if ((serialId > 1) && (serialId <= 3)) {
            int index = (byte) serialId - 0x4E;
            return connection.controlTransfer(
                    UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR,
                    index,
                    ~value,
                    0, null, 0, 2000);
        } else {
            return -1;
        }
    }

    /**
     * 设置DTR
     *
     * @param connection UsbDeviceConnection
     * @param device     UsbDevice
     * @param serialId   串口id
     * @param isClear    书否置低
     * @return 是否成功
     */
    public static boolean setDtr(UsbDeviceConnection connection, UsbDevice device, int serialId, boolean isClear) {
        SerialStateStore serialStateStore;
        byte modemVal;
        try {
            serialStateStore = SerialStateStore.getInstance();
            modemVal = serialStateStore.getModemValue(device, serialId);

            // isClear sets bit 0x20 and false clears it; because the chip receives the inverse, a
            // set bit goes out as 0.
            if (isClear) {
                modemVal |= 0x20;
            } else {
                modemVal &= ~0x20;
            }
        } catch (DeviceNotConnectedException e) {
            // A missing record for the device or port ends here with false before anything is
            // sent.
            e.getMessage();
            return false;

        }

        if (writeControlRegister(connection, serialId, modemVal) < 0) {
            return false;
        }

        // The cache is written only after the transfer succeeds, so it stays equal to the last
        // byte the chip accepted.
        try {
            serialStateStore = SerialStateStore.getInstance();
            serialStateStore.setModemValue(device, serialId, modemVal);
            return true;
        } catch (DeviceNotConnectedException e) {
            e.getMessage();
            return false;
        }
    }

    /**
     * 设置RTS
     *
     * @param connection UsbDeviceConnection
     * @param device     UsbDevice
     * @param serialId   串口id
     * @param isClear    书否置低
     * @return 是否成功
     */
    public static boolean setRts(UsbDeviceConnection connection, UsbDevice device, int serialId, boolean isClear) {
        SerialStateStore serialStateStore;
        byte modemVal;
        try {
            serialStateStore = SerialStateStore.getInstance();
            modemVal = serialStateStore.getModemValue(device, serialId);
            // Same pattern as setDtr, but on bit 0x40, which setSerialParams also sets or clears
            // for flow control.
            if (isClear) {
                modemVal |= 0x40;
            } else {
                modemVal &= ~0x40;
            }
        } catch (DeviceNotConnectedException e) {
            e.getMessage();
            return false;

        }

        if (writeControlRegister(connection, serialId, modemVal) < 0) {
            return false;
        }

        try {
            serialStateStore = SerialStateStore.getInstance();
            serialStateStore.setModemValue(device, serialId, modemVal);
            return true;
        } catch (DeviceNotConnectedException e) {
            e.getMessage();
            return false;
        }
    }


}
