/*
 * Drives a single-port USB UART: the baud rate, the initialization and the modem lines are set
 * through vendor control transfers, and writes go out through BulkWriter. setChipInfo must run
 * first, because it stores the chip info and its device and builds the channel entries. setDtr,
 * setRts and setBaudRate all change lines through updateModemLines, which keeps the line value in
 * ModemStateStore. onDataReceived reads the packet type from the first byte and reports modem
 * changes and errors to the listener.
 */
package driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.base.gpio.GpioDirection;
import cn.zenmerel.uartlib.chip.type.ChipType;
import app.error.DeviceNotConnectedException;
import app.error.UartException;
import model.ChipEntity;
import usb.bulk.BulkWriter;
import usb.state.ModemStateStore;
import zalderex.PortConfigFactory;
import lorravo.PortEventListener;

import java.nio.ByteBuffer;
import java.util.HashMap;

/*
 * UART driver that sets the baud rate and the modem lines through
 * vendor control transfers. Only port 0 can be configured.
*/

public class Ch341UartDriver extends AbstractChannelState implements GpioDriver {

    public ChipEntity chipInfo;
    public PortEventListener listener = null;
    /**
     * Last modem nibble seen, shared by every port; it starts at 0, so a first status of 0 raises
     * no callback.
     */
    public byte lastModemStatus = 0;
    /**
     * Copied from chipInfo in setChipInfo and used as the key into ModemStateStore.flows during
     * setBaudRate.
     */
    public UsbDevice device = null;

    @Override
    public final ByteBuffer wrap(byte[] buff, int len) {
        return ByteBuffer.wrap(buff, 0, len);
    }

    @Override
    public final boolean isGpioSupported() throws Exception {
        // No GPIO-related functionality is implemented.
        throw new Exception("Not support yet!");
    }

    @Override
    public final ChipEntity createChipInfo(UsbDevice device, ChipType chipType) {
        return PortConfigFactory.buildConfig(device, chipType);
    }

    @Override
    public final void setChipInfo(ChipEntity chipInfo) {
        this.chipInfo = chipInfo;
        // device keys the ModemStateStore lookups in setBaudRate.
        this.device = this.chipInfo.device;
        createEntries(chipInfo.getSerialEntryCount());
    }

    @Override
    public final int writeData(UsbDeviceConnection connection, byte[] buff, int len)
            throws UartException {
        if (chipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }

        return BulkWriter.bulkWrite(connection, chipInfo, 0, buff, len, 10);
    }

    @Override
    public final boolean hasPendingData() {
        return false;
    }

    @Override
    public final boolean setGpio(UsbDeviceConnection connection, int gpioNbr, GpioDirection direction)
            throws Exception {
        // No GPIO-related functionality is implemented.
        throw new Exception("Not support yet!");
     }

    @Override
    public final boolean setBaudRate(UsbDeviceConnection connection, UsbDevice dev, int portNum,
            int BaudRate) {
        // Any port other than 0 returns false before a transfer is sent.
        if (portNum != 0) {
            return false;
        }

        long chbaud;
        int clk_temp = 3;
        int chps = 0x9c | ((0x3 | 0xc0) << 8);
        byte brr;
        byte value;
        long brr_temp;

        // choose the base clock and prescaler for the requested rate
        switch (BaudRate) {
            // Listed rates use base 12_000_000 with clk_temp 7. Other rates take the first of
            // 6_000_000, 750_000 or 93750 whose base/255 (23529, 2941, 367) the rate exceeds, else
            // 11719; clk_temp is 3, 2, 1 or 0. For example 9600 gives base 750_000 and clk_temp 2.
            case 4_000_000:
            case 2_400_000:
            case 921_600:
            case 307_200:
            case 256_000:
            case 6_000_000:
                clk_temp = 7;
                chbaud = 12_000_000;
                break;
            default:
                if (BaudRate > 6_000_000 / 255) {
                    chbaud = 6_000_000;
                } else if (BaudRate > 750_000 / 255) {
                    chbaud = 750_000;
                    clk_temp = 2;
                } else if (BaudRate > 93750 / 255) {
                    chbaud = 93750;
                    clk_temp = 1;
                } else {
                    chbaud = 11719;
                    clk_temp = 0;
                }
                break;
        }

        // The divisor is base/rate narrowed to a byte, so 9600 gives 78; a BaudRate of 0 makes
        // this long division throw ArithmeticException.
        brr = (byte) (chbaud / BaudRate);
        // A divisor of 0 or 255 (read unsigned) returns false with nothing sent.
        if (brr != 0 && ((brr & 0xff) != 0xff)) {
            // round the divisor to the closer rate
            brr_temp = (chbaud / (brr & 0xff)) - BaudRate;
            // Steps to the next divisor when brr's rate overshoots by more than brr+1's rate
            // undershoots; for 9600, 750000/78 - 9600 = 15 is not above 9600 - 750000/79 = 107, so
            // brr stays 78 and value is 256 - 78 = 178.
            if (brr_temp > (BaudRate - (chbaud / ((brr & 0xff) + 1)))) {
                brr += 1;
            }
            value = (byte) (256 - (brr & 0xff));
        } else {
            return false;
        }

        // wIndex puts clk_temp with bit 7 set in the low byte and value in the high byte; value is
        // a signed byte, so the upper bits come out set, and for 9600 the low 16 bits are 0xB282.
        int ra =    connection.controlTransfer(
            UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR,
            0xA1,
            chps,
            clk_temp | 0x80 | (value << 8),
            null,
            0,
            2000
        );

        if (ra < 0)
            return false;

        ra = connection.controlTransfer(
            UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR,
            0x9A,
            0x2727,
            0,
            null,
            0,
            2000
        );

        // A negative result returns false and leaves the rate from the first transfer in place.
        if (ra < 0)
            return false;
            

        // Reads the flag stored under key 0 in this device's map; a missing device, map, key or
        // value leaves dtr false.
        ModemStateStore modemStateStore = ModemStateStore
                                        .getInstance();

        boolean dtr;

        dtr = false;
        if (modemStateStore.flows.containsKey(this.device)) {

            HashMap deviceFlows = (HashMap) modemStateStore.flows
                    .get(this.device);

            if (deviceFlows != null && deviceFlows.containsKey(0)) {

                Boolean bValue = (Boolean) deviceFlows.get(0);

                if (bValue != null) {

                    dtr = bValue.booleanValue();
                }
            }
        }

        if (dtr) {

            // Clears line bit 4, the same bit setRts sets.
            ra = updateModemLines(connection, 0, 4);

            if (ra < 0)
                return false;
        }

        modemStateStore = ModemStateStore.getInstance();

        // Resets the stored port-0 flag to false, but only where this device already has a map
        // holding key 0; nothing new is created.
        if (modemStateStore.flows.containsKey(this.device)) {

            HashMap deviceFlows = (HashMap) modemStateStore.flows.get(this.device);

            if (deviceFlows != null && deviceFlows.containsKey(0)) {

                deviceFlows.put(0, false);

                modemStateStore.flows.put(this.device, deviceFlows);
            }
        }
        return true;
    }

    /**
     * Sends seven vendor control transfers in a fixed order, three of which read up to 8 bytes
     * into one buffer that is never examined; the first negative result returns false and leaves
     * the earlier writes in effect.
     */
    @Override
    public final boolean initGpio(UsbDeviceConnection connection) {
        // vendor initialization sequence
        byte[] buffer = new byte[8];

        int ra =    connection.controlTransfer(
            UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR,
            0x5f,
            0,
            0,
            buffer,
            8,
            2000
        );

        if (ra < 0)
            return false;

        ra = connection.controlTransfer(
            UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR,
            0xA1,
            0,
            0,
            null,
            0,
            2000
        );

        if (ra < 0)
            return false;

        ra = connection.controlTransfer(
            UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR,
            0x9A,
            0x1312,
            0xD982,
            null,
            0,
            2000
        );

        if (ra < 0)
            return false;

        ra = connection.controlTransfer(
            UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR,
            0x9A,
            0x0F2C,
            0x07,
            null,
            0,
            2000
        );

        if (ra < 0)
            return false;

        ra = connection.controlTransfer(
            UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR,
            0x95,
            0x2518,
            0,
            buffer,
            8,
            2000
        );

        if (ra < 0) {

            return false;
        }

        ra = connection.controlTransfer(
            UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR,
            0x9A,
            0x2727,
            0,
            null,
            0,
            2000
        );

        if (ra < 0) {

            return false;
        }

        ra = connection.controlTransfer(
            UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR,
            0x95,
            0x0706,
            0,
            buffer,
            8,
            2000
        );

        if (ra < 0) {

            return false;
        }

        return true;
    }

    @Override
    public final void setListener(PortEventListener listener) {
        this.listener = listener;
    }

    /**
     * DTR maps to line bit 2 and RTS to bit 4 in updateModemLines.
     */
    @Override
    public final boolean setDtr(UsbDeviceConnection connection, UsbDevice device, int portNum, boolean isEnable) {
        // device and portNum are not used; the change goes to this connection, and only a negative
        // transfer result returns false.
        if (isEnable) {
            int rt = updateModemLines(connection, 2, 0);
            if (rt < 0) {
                return false;
            }
        } else {
            int rt = updateModemLines(connection, 0, 2);
            if (rt < 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean setRts(UsbDeviceConnection connection, UsbDevice device, int portNum, boolean isEnable) {
        if (isEnable) {
            int rt = updateModemLines(connection, 4, 0);
            if (rt < 0) {
                return false;
            }
        } else {
            int rt = updateModemLines(connection, 0, 4);
            if (rt < 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final void onDataReceived(UsbDeviceConnection connection, final int portNum, final byte[] buffer,
                               final int dataLength) {
        if (listener == null)
            return;

        // Uses the smaller of the array size and the reported length; anything under 4 bytes is
        // dropped.
        int actualLength = Math.min(buffer.length, dataLength);

        if (actualLength < 4)
            return;

        // The packet type is in the first byte here, unlike Ch339UartDriver.
        int pos = 0;

        if (buffer[pos] == 8) {
            // cache modem status to avoid duplicate callbacks
            byte prevStatus = this.lastModemStatus;
            // The status is the low nibble of the inverted third byte. For example 0xF5 gives
            // 0x0A, so bits 3 and 1 make the first two flags true and the last two false.
            int modemStatus = (~buffer[pos + 2]) & 0xf;
            if (prevStatus == (byte) modemStatus) {
                return;
            }
            prevStatus = (byte) modemStatus;
            this.lastModemStatus = prevStatus;
            listener.onModemStatus(
                    portNum,
                    ((modemStatus & (1 << 3)) != 0),
                    (modemStatus & (1 << 1)) != 0,
                    (modemStatus & (1 << 0)) != 0,
                    (modemStatus & (1 << 2)) != 0);
            return;
        }

        // Types 0x02, 0x04 and 'D' touch the port's channel entry and raise the write-error,
        // overflow and read-error callbacks; any other type is ignored.
        if (buffer[pos] == 0x02) {
            touchWriteErrorEntry(portNum);
            listener.onWriteError(portNum);
            return;
        }

        if (buffer[pos] == 0x04) {
            touchOverflowEntry(portNum);
            listener.onOverflow(portNum);
            return;
        }

        if (buffer[pos] == 'D') {
            touchReadErrorEntry(portNum);
            listener.onReadError(portNum);
        }
    }

    public final int updateModemLines(UsbDeviceConnection connection, int linesToSet, int linesToClear) {
        int retValue;
        int modemValue = 0;

        try {
            modemValue = ModemStateStore.getInstance()
                                            .getModem(this.chipInfo.device);
        } catch (DeviceNotConnectedException e) {
            String message =  e.getMessage();
        }

        if ((linesToSet & 4) == 4)
            modemValue |= 64;

        if ((linesToSet & 2) == 2)
            modemValue |= 32;

        if ((linesToClear & 4) == 4)
            modemValue &= ~64;

        if ((linesToClear & 2) == 2)
            modemValue &= ~32;

        retValue = connection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 0xA4, ~modemValue, 0, null, 0, 2000);

        if (retValue < 0) {
            return retValue;
        }

        try {
            ModemStateStore.getInstance().setModem(this.chipInfo.device, modemValue);
        } catch (DeviceNotConnectedException e) {
            e.printStackTrace();
        }

        return 0;
    }
}
