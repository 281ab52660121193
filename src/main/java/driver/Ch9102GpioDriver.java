/*
 * Drives a serial chip family through the shared helper classes, with the same call order as the
 * other drivers. setChipInfo stores the description and passes its entry count to createEntries
 * before any write, GPIO, baud-rate or support query can use it. onDataReceived detects the chip
 * on each packet to decide which byte holds the packet type. It decodes modem-status packets into
 * four flags, reported only when they change for a port, and forwards write, overflow and read
 * errors to the listener. RTS, DTR and wrap work without a chip description.
 */
package driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.base.gpio.GpioController;
import cn.zenmerel.uartlib.base.gpio.GpioDirection;
import cn.zenmerel.uartlib.chip.type.ChipType;
import app.error.UartException;
import app.error.UartIoException;
import model.ChipEntity;
import usb.bulk.BulkWriter;
import usb.serial.SerialConfigurator;
import usb.state.SerialLineControl;
import zalderex.ChipDetector;
import zalderex.PortConfigFactory;
import lorravo.PortEventListener;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * CH9102 GPIO 驱动（CH9102F / CH9102X）。
 * <p>
 * CH344L 的状态包第 0 字节须为 0，类型取自第 1 字节。
 */

public class Ch9102GpioDriver extends AbstractChannelState implements GpioDriver {
    /**
     * Null until setChipInfo runs; checked everywhere except onDataReceived, which reads its
     * device directly.
     */
    public ChipEntity mChipInfo;
    /**
     * While null, onDataReceived ignores all input.
     */
    public PortEventListener mListener;

    /**
     * Last modem-status nibble per port index, for duplicate suppression.
     */
    public final HashMap<Integer, Byte> statusCache = new HashMap<>();


    @Override
    public boolean hasPendingData() {
        return false;
    }

    @Override
    public boolean setRts(UsbDeviceConnection connection, UsbDevice device, int portIndex, boolean isHigh) {
        return SerialLineControl.setRts(connection, device, portIndex, isHigh);
    }

    @Override
    public boolean setGpio(UsbDeviceConnection connection, int gpioIndex,
                           GpioDirection direction) throws UartException, UartIoException {
        if (this.mChipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // The enable flag is fixed at true and the index passes unchecked.
        return GpioController.enableGpio(connection, this.mChipInfo, gpioIndex, true, direction);
    }

    @Override
    public boolean setBaudRate(UsbDeviceConnection connection, UsbDevice device, int portIndex,
                            int baudRate) {
        if (this.mChipInfo == null) {
            return false;
        }
        // Only baudRate varies; the remaining arguments are fixed at 8, 1, 0 and false.
        return SerialConfigurator.setSerialParams(connection, device, portIndex, baudRate, 8, 1, 0,
                false, this.mChipInfo);
    }

    @Override
    public ByteBuffer wrap(byte[] buffer, int length) {
        // Wraps without copying, so later changes to buffer show through the returned view, with
        // position 0 and limit length.
        return ByteBuffer.wrap(buffer, 0, length);
    }

    @Override
    public boolean setDtr(UsbDeviceConnection connection, UsbDevice device, int portIndex,
                                  boolean isHigh) {
        return SerialLineControl.setDtr(connection, device, portIndex, isHigh);
    }

    @Override
    public boolean initGpio(UsbDeviceConnection connection) {
        return true;
    }

    @Override
    public void setListener(PortEventListener listener) {
        this.mListener = listener;
    }

    /**
     * 解析状态包并通知监听器。
     */
    @Override
    public void onDataReceived(UsbDeviceConnection connection, int portIndex, byte[] buf, int len) {
        if (this.mListener == null) {
            return;
        }
        // The smaller of buf.length and len bounds every read; under four bytes means no callback.
        int minLen = Math.min(buf.length, len);
        if (minLen < 4) {
            return;
        }
        // Any other detected type keeps buf[0] as the type byte; CH344Q switches to buf[1] without
        // checking buf[0].
        byte cmdRe = buf[0];
        ChipType chipType = ChipDetector.detectChip(connection, this.mChipInfo.device);
        if (chipType == ChipType.CHIP_CH344L) {
            if (cmdRe != 0x00) {
                return;
            }
            cmdRe = buf[1];
        } else if (chipType == ChipType.CHIP_CH344Q) {
            cmdRe = buf[1];
        }
        if (cmdRe == 0x08) {//MSR Status
            // For example, a last byte of 0xF6 inverts to 0x09, giving RI and DCD set and DSR and
            // CTS clear.
            byte msr = (byte) (~buf[minLen - 1] & 0x0F);
            if (statusCache.containsKey(portIndex)) {
                Byte val = statusCache.get(portIndex);
                if (val != null) {
                    if (val == msr) {
                        // Data same; ignore.
                        return;
                    }
                }
            }
            // Cached before the listener call, so a repeat of this value is skipped even if the
            // callback throws.
            statusCache.put(portIndex, msr);
            boolean ri = (msr & 0x08) != 0;
            boolean dsr = (msr & 0x02) != 0;
            boolean dcd = (msr & 0x01) != 0;
            boolean cts = (msr & 0x04) != 0;
            this.mListener.onModemStatus(portIndex, ri, dsr, dcd, cts);
        } else if (cmdRe == 0x02) {
            touchWriteErrorEntry(portIndex);
            this.mListener.onWriteError(portIndex);
        } else if (cmdRe == 0x04) {//Overrun error Status
            touchOverflowEntry(portIndex);
            this.mListener.onOverflow(portIndex);
        } else if (cmdRe == 0x44) {
            touchReadErrorEntry(portIndex);
            this.mListener.onReadError(portIndex);
        }
    }

    @Override
    public void setChipInfo(ChipEntity chipEntity) {
        this.mChipInfo = chipEntity;
        // chipEntity must not be null, because its entry count is read immediately.
        createEntries(chipEntity.getSerialEntryCount());
    }

    @Override
    public int writeData(UsbDeviceConnection connection, byte[] buffer, int maxLen) throws UartException {
        if (this.mChipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return BulkWriter.bulkWrite(connection, this.mChipInfo, 0, buffer, maxLen, 10);
    }

    @Override
    public ChipEntity createChipInfo(UsbDevice usbDevice, ChipType chipType) {
        return PortConfigFactory.buildConfig(usbDevice, chipType);
    }

    @Override
    public boolean isGpioSupported() throws UartException {
        if (this.mChipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return this.mChipInfo.chipType.supportGPIO;
    }


}
