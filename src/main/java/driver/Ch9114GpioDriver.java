/*
 * Adapts a USB serial chip to GpioDriver. Two gates control access: the chip type rejects certain
 * pin positions, and per-port flags limit serial setup. createChipInfo builds a ChipEntity, and
 * setChipInfo stores it and sizes the inherited per-port entries; writes, GPIO calls and baud-rate
 * changes then read it. initGpio must run before setBaudRate, because it fills portEnabled, and
 * setBaudRate refuses any port whose flag is not true. Incoming status packets report modem
 * changes per port through lastStates, while error and overflow packets update the inherited
 * entries before the listener is notified.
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

public class Ch9114GpioDriver extends AbstractChannelState implements GpioDriver {

    /**
     * This field is null until setChipInfo. While it is null, setGpio, writeData and
     * isGpioSupported throw, and setBaudRate returns false.
     */
    public ChipEntity chipInfo;
    public PortEventListener callback;
    /**
     * Holds the last four-bit modem state per port, so onDataReceived reports only changes.
     */
    public final HashMap<Integer, Byte> lastStates = new HashMap<>();
    /**
     * Only initGpio writes to this map, setting ports 0 to 3 to true; nothing in the class sets a
     * flag to false.
     */
    public final HashMap<Integer, Boolean> portEnabled = new HashMap<>();

    /**
     * 封装数据缓冲区
     *
     * @param data 被封装的原始数据
     * @param len  承接的长度
     * @return 外壳对象
     */
    @Override
    public final ByteBuffer wrap(byte[] data, int len) {
        // The buffer shares data without copying, with position 0 and limit len; a len outside 0
        // to data.length throws IndexOutOfBoundsException.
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
        // Works without chipInfo or initGpio; the portEnabled flags are not consulted here.
        return SerialLineControl.setDtr(connection, device, portIndex, level);
    }

    @Override
    public final boolean setGpio(UsbDeviceConnection connection, int gpioIndex, cn.zenmerel.uartlib.base.gpio.GpioDirection dir) throws UartException, UartIoException {
        if (chipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        int index = gpioIndex;
        // CH9114F 每组 6 个引脚中的第 3、4 个不可用
        if (chipInfo.chipType == cn.zenmerel.uartlib.chip.type.ChipType.CHIP_CH9114F) {
            // For CH9114F, index 9 gives 9 % 6 = 3 and index 10 gives 4, so both throw; 11 gives 5
            // and passes. Other chip types skip this check.
            if (index % 6 == 3) {
                throw new UartException("gpioIndex are not supported!");
            } else if (index % 6 == 4) {
                throw new UartException("gpioIndex are not supported!");
            }
        }
        // Indexes that pass the check go to GpioController unremapped.
        return cn.zenmerel.uartlib.base.gpio.GpioController.enableGpio(connection, chipInfo, index, true, dir);
    }

    @Override
    public final void setChipInfo(ChipEntity chipInfo) {
        this.chipInfo = chipInfo;
        // chipInfo is set first, so a null argument clears the field and then throws
        // NullPointerException here.
        createEntries(chipInfo.getSerialEntryCount());
    }

    @Override
    public final int writeData(UsbDeviceConnection connection, byte[] data, int len) throws UartException {
        if (chipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // data and len are forwarded unchanged, and BulkWriter's result is returned.
        return BulkWriter.bulkWrite(connection, chipInfo, 0, data, len, 10);
    }

    @Override
    public final boolean setBaudRate(UsbDeviceConnection connection, UsbDevice device, int portIndex, int bps) {
        if (chipInfo == null) return false;
        // Ports 0 to 3 only get a flag from initGpio; any other port, or any port before initGpio,
        // returns false.
        if (!Boolean.TRUE.equals(portEnabled.get(portIndex))) return false;
        // The framing arguments are fixed, with 8 data bits and 1 stop bit; only the rate comes
        // from the caller.
        return SerialConfigurator.setSerialParams(connection, device, portIndex, bps, 8, 1, 0, false, chipInfo);
    }

    @Override
    public final boolean initGpio(UsbDeviceConnection connection) {
        // Every flag starts true, so serial setup is allowed on ports 0 to 3.
        for (int index = 0; index < 4; index++) {
            portEnabled.put(index, true);
        }
        // Touches no hardware; success here only means the port flags are filled.
        return true;
    }

    /**
     * 设置事件回调
     *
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
        // With no listener, even lastStates and the inherited entries stay untouched.
        if (callback == null) return;

        int targetLen = Math.min(data.length, len);
        // The length is clamped to the array so the last-byte read cannot overrun; packets under 4
        // bytes are dropped.
        if (targetLen < 4) return;

        if (data[1] == 8) {

            // The state is the inverted low four bits of the last valid byte; for example, a last
            // byte of 0b11110101 yields 0b1010.
            byte line_status = (byte) ((~data[targetLen - 1]) & 0b1111);

            // A state equal to the stored one returns early; a port's first report always goes
            // through.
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
            // Type bytes 0x02, 0x04 and 0x44 each touch their inherited entry before calling the
            // listener; other types are ignored.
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
        // The result is not stored; it takes effect only once it is passed to setChipInfo.
        return PortConfigFactory.buildConfig(usbDevice, chipType);
    }

    @Override
    public final boolean isGpioSupported() throws UartException {
        if (chipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }

        // Taken from the stored chip type rather than queried from the device.
        return chipInfo.chipType.supportGPIO;
    }
}
