/*
 * Adapts a USB serial chip to GpioDriver, with GPIO pin numbers passed through unchanged.
 * createChipInfo builds a ChipEntity, which becomes active when setChipInfo stores it and sizes
 * the inherited per-port entries. Writes, GPIO calls and serial setup all read that stored
 * chipInfo. Incoming status packets are split by type byte: modem states reach the listener only
 * when they change per port, and error and overflow packets update the inherited entries before
 * the listener is notified.
 */
package driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import app.error.UartException;
import app.error.UartIoException;
import model.ChipEntity;
import usb.bulk.BulkWriter;
import usb.serial.SerialConfigurator;
import usb.state.SerialLineControl;
import zalderex.PortConfigFactory;
import lorravo.PortEventListener;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class Ch9111GpioDriver extends AbstractChannelState implements GpioDriver {
    /**
     * This field is null until setChipInfo. While it is null, setGpio, writeData and
     * isGpioSupported throw UartException, and setBaudRate returns false.
     */
    public ChipEntity chipInfo;
    /**
     * Set only by setListener; while it is null, onDataReceived returns at once.
     */
    public PortEventListener callback;
    /**
     * Holds the last four-bit modem state per port index; onDataReceived writes it so that only
     * changes reach the listener.
     */
    public final HashMap<Integer, Byte> lastStates = new HashMap<>();


    /**
     * 封装数据缓冲区
     *
     * @param data 被封装的原始数据
     * @param len  承接的长度
     * @return 外壳对象
     */
    @Override
    public final ByteBuffer wrap(byte[] data, int len) {
        // Wraps the caller's array without copying it; position is 0 and limit is len, and a len
        // outside 0 to data.length throws IndexOutOfBoundsException.
        return ByteBuffer.wrap(data, 0, len);
    }

    /**
     * 是否存在待进行的操作
     *
     * @return 结果标志
     */
    @Override
    public final boolean hasPendingData() {
        return false;
    }

    @Override
    public final boolean setDtr(UsbDeviceConnection connection, UsbDevice device, int portIndex, boolean level) {
        // Needs no chipInfo, so DTR can be driven before setChipInfo.
        return SerialLineControl.setDtr(connection, device, portIndex, level);
    }

    /**
     * @param connection connection of desired USB device
     * @param gpioIndex  the index of the GPIO pin
     * @param dir        the setting which would be applied to the gpio
     * @return set 是否成功执行的标志
     * @throws UartException   芯片信息尚未设置
     * @throws UartIoException 底层调用抛出的异常
     */
    @Override
    public final boolean setGpio(UsbDeviceConnection connection, int gpioIndex, cn.zenmerel.uartlib.base.gpio.GpioDirection dir) throws UartException, UartIoException {
        if (chipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Unlike Ch9104GpioDriver, this driver passes the pin index to GpioController unchanged,
        // with no remapping or range check.
        return cn.zenmerel.uartlib.base.gpio.GpioController.enableGpio(connection, chipInfo, gpioIndex, true, dir);
    }

    @Override
    public final void setChipInfo(ChipEntity chipInfo) {
        this.chipInfo = chipInfo;
        // chipInfo is assigned first, so a null argument clears the field and then throws
        // NullPointerException on the count lookup.
        createEntries(chipInfo.getSerialEntryCount());
    }

    @Override
    public final int writeData(UsbDeviceConnection connection, byte[] data, int len) throws UartException {
        if (chipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Returns BulkWriter's result as is.
        return BulkWriter.bulkWrite(connection, chipInfo, 0, data, len, 10);
    }

    @Override
    public final boolean setBaudRate(UsbDeviceConnection connection, UsbDevice device, int portIndex, int bps) {
        if (chipInfo == null) return false;
        // Only the rate varies; the other framing arguments are fixed, with 8 data bits and 1 stop
        // bit.
        return SerialConfigurator.setSerialParams(
                connection,
                device,
                portIndex,
                bps, 8,
                1,
                0,
                false,
                chipInfo
        );
    }

    @Override
    public final boolean initGpio(UsbDeviceConnection connection) {
        // Touches no hardware and always reports success.
        return true;
    }

    /**
     * 设置事件回调
     * @param callback the callback which would be set
     */
    @Override
    public final void setListener(PortEventListener callback) {
        this.callback = callback;
    }

    @Override
    public final boolean setRts(UsbDeviceConnection connection, UsbDevice device, int index, boolean level) {
        return SerialLineControl.setRts(connection, device, index, level);
    }

    @Override
    public final void onDataReceived(UsbDeviceConnection connection, int portIndex, byte[] data, int len) {
        // With no listener, nothing is recorded, not even lastStates or the inherited error
        // entries.
        if (callback == null) return;

        // Taking the smaller of the two lengths keeps the last-byte read in bounds; anything under
        // 4 bytes is ignored.
        int targetLen = Math.min(data.length, len);
        if (targetLen < 4) return;

        // Byte 1 is the packet type. Only 8, 0x02, 0x04 and 0x44 are handled, and other types are
        // silently dropped.
        if (data[1] == 8) {

            // The status is the inverted low nibble of the last valid byte; for example, a last
            // byte of 0x05 gives ~0x05 & 0xF = 0b1010.
            byte line_status = (byte) ((~data[targetLen - 1]) & 0b1111);

            // A state equal to the stored one ends the call, so repeated packets produce no
            // callback; a port with no entry always reports.
            if (lastStates.containsKey(portIndex)) {
                Byte state = lastStates.get(portIndex);
                if (state != null) {
                    if (state == line_status) return;
                }
            }

            lastStates.put(portIndex, line_status);

            // The flags come from bits 3, 1, 0 and 2 in that order; 0b1010 gives true, true,
            // false, false.
            callback.onModemStatus(
                    portIndex,
                    (line_status & 0b1000) != 0,
                    (line_status & 0b0010) != 0,
                    (line_status & 0b0001) != 0,
                    (line_status & 0b0100) != 0
            );
        } else if (data[1] == 0x02) {
            // The inherited entry is updated before the listener runs; the overflow and read-error
            // branches follow the same order.
            touchWriteErrorEntry(portIndex);
            callback.onWriteError(portIndex);
        } else if (data[1] == 0x04) {
            touchOverflowEntry(portIndex);
            callback.onOverflow(portIndex);
        } else if (data[1] == 0x44) {
            touchReadErrorEntry(portIndex);
            callback.onReadError(portIndex);
        }
    }

    @Override
    public final ChipEntity createChipInfo(UsbDevice usbDevice, cn.zenmerel.uartlib.chip.type.ChipType chipType) {
        // The result is only returned; the caller must hand it to setChipInfo for it to take
        // effect.
        return PortConfigFactory.buildConfig(usbDevice, chipType);
    }

    @Override
    public final boolean isGpioSupported() throws UartException {
        if (chipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }

        // Reads the flag from the stored chip type without talking to the device.
        return chipInfo.chipType.supportGPIO;
    }
}
