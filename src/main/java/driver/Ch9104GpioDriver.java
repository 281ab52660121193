/*
 * Adapts one USB serial chip to GpioDriver. createChipInfo builds a ChipEntity, and setChipInfo
 * stores it and sizes the inherited per-port entries; writes, GPIO calls and serial setup then all
 * read that stored chipInfo. setGpio turns a two-digit pin number into a flat index before passing
 * it to GpioController. onDataReceived decodes status packets by their type byte. It reports a
 * modem state only when it differs from the one kept in lastStates for that port, and it records
 * write errors, overflows and read errors in the inherited entries before telling the listener.
 * DTR and RTS go straight to SerialLineControl and need no chip information.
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

/**
 * GPIO 索引按十位与个位换算的驱动
 */
public class Ch9104GpioDriver extends AbstractChannelState implements GpioDriver {

    /**
     * 芯片信息
     */
    public ChipEntity chipInfo;

    /**
     * 事件回调
     */
    public PortEventListener callback;

    /**
     * 保存各端口最后一次 modem 状态的Map容器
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
        // The buffer shares data rather than copying it, with position 0 and limit len; a negative
        // len, or one above data.length, makes ByteBuffer.wrap throw IndexOutOfBoundsException.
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

    /**
     * There is no chipInfo check, so this works before setChipInfo; the result is whatever
     * SerialLineControl reports.
     */
    @Override
    public final boolean setDtr(UsbDeviceConnection connection, UsbDevice device, int index, boolean level) {
        return SerialLineControl.setDtr(connection, device, index, level);
    }

    @Override
    public final boolean setGpio(UsbDeviceConnection connection, int gpioIndex, cn.zenmerel.uartlib.base.gpio.GpioDirection dir) throws UartException, UartIoException {
        if (chipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // 十位 × 6 + 个位
        int targetIndex = gpioIndex / 10 % 10 * 6 + gpioIndex % 10;
        // For example, gpioIndex 23 gives 2 × 6 + 3 = 15. Digits above the tens place are dropped,
        // so 123 also maps to 15.
        return cn.zenmerel.uartlib.base.gpio.GpioController.enableGpio(connection, chipInfo, targetIndex, true, dir);
    }

    @Override
    public final void setChipInfo(ChipEntity chipInfo) {
        this.chipInfo = chipInfo;
        // The field is assigned before the count is read, so a null argument clears chipInfo and
        // then throws NullPointerException here.
        createEntries(chipInfo.getSerialEntryCount());
    }

    @Override
    public final int writeData(UsbDeviceConnection connection, byte[] data, int len) throws UartException {
        if (chipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // data and len pass straight through, and BulkWriter's result is returned unchanged.
        return BulkWriter.bulkWrite(connection, this.chipInfo, 0, data, len, 10);
    }

    @Override
    public final boolean setBaudRate(UsbDeviceConnection connection, UsbDevice device, int portIndex, int bps) {
        // Unlike writeData and setGpio, a missing chipInfo does not throw here; it only reports
        // failure.
        if (chipInfo == null) {
            return false;
        }

        // Only the rate varies per call; the framing values after bps are fixed, with 8 data bits
        // and 1 stop bit.
        return SerialConfigurator.setSerialParams(
                connection,
                device,
                portIndex,
                bps,
                8,
                1,
                0,
                false,
                chipInfo
        );
    }

    @Override
    public final boolean initGpio(UsbDeviceConnection connection) {
        // Reports success without sending anything to the device; each pin is set up in its own
        // setGpio call.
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
        // Without a listener the packet is dropped entirely, so neither lastStates nor the
        // inherited entries are updated.
        if (callback == null) return;

        // Clamping to data.length keeps the last-byte read inside the array when len overstates
        // it; packets shorter than 4 bytes are ignored.
        int targetLen = Math.min(data.length, len);
        if (targetLen < 4) return;

        // Byte 1 selects the packet type. Any type other than 8, 0x02, 0x04 and 0x44 falls through
        // with no effect.
        if (data[1] == 8) {

            // The low four bits of the last valid byte are inverted; for example, a last byte of
            // 0b11110101 yields 0b1010.
            byte line_status = (byte) ((~data[targetLen - 1]) & 0b1111);

            // A repeated state returns early, so the listener hears only changes; the first report
            // for a port always gets through.
            if (lastStates.containsKey(portIndex)) {
                Byte state = lastStates.get(portIndex);
                if (state != null) {
                    if (state == line_status) return;
                }
            }

            lastStates.put(portIndex, line_status);

            // Bits 3, 1, 0 and 2 are passed in that order, so 0b1010 gives true, true, false,
            // false.
            callback.onModemStatus(
                    portIndex,
                    (line_status & 0b1000) != 0,
                    (line_status & 0b0010) != 0,
                    (line_status & 0b0001) != 0,
                    (line_status & 0b0100) != 0
            );
        } else if (data[1] == 0x02) {
            // For each of the three event types, the inherited entry is touched before the
            // listener is told.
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

    /**
     * 创建芯片信息对象
     *
     * @param device   usb-dev
     * @param chipType 承接的芯片类型
     * @return 承接的模型对象
     */
    @Override
    public final ChipEntity createChipInfo(UsbDevice device, cn.zenmerel.uartlib.chip.type.ChipType chipType) {
        // The new ChipEntity is only returned; it takes effect once it is passed to setChipInfo.
        return PortConfigFactory.buildConfig(device, chipType);
    }

    @Override
    public final boolean isGpioSupported() throws UartException {
        if (chipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }

        // The answer comes from the stored chip type, not from a query to the device.
        return chipInfo.chipType.supportGPIO;
    }
}
