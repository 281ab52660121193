/*
 * Drives a serial chip through the shared helper classes. setChipInfo stores the chip description,
 * which writeData, setGpio, setBaudRate and isGpioSupported need, and passes its entry count to
 * createEntries. setListener installs the receiver of parsed events. onDataReceived detects the
 * chip on each packet and locates the type byte. It either reports changed modem-status flags,
 * tracked per port in statusCache, or forwards one of three error kinds after touching the
 * matching channel entry. hasPendingData returns false, and initGpio does nothing but return true.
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
 * CH9103M GPIO 驱动。
 * <p>
 * CH344L 的状态包第 0 字节须为 0，类型取自第 1 字节。
 */

public class Ch9103GpioDriver extends AbstractChannelState implements GpioDriver {
    /**
     * Until setChipInfo runs, chip-dependent calls throw UartException or return false;
     * onDataReceived reads its device with no null check, so it needs this set.
     */
    public ChipEntity mChipInfo;
    /**
     * When null, onDataReceived returns before parsing.
     */
    public PortEventListener mListener;

    /**
     * Last reported modem-status nibble per port index.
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
        if (mChipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Enables the pin with the given direction; the index is not range-checked.
        return GpioController.enableGpio(connection, this.mChipInfo, gpioIndex, true, direction);
    }

    @Override
    public boolean setBaudRate(UsbDeviceConnection connection, UsbDevice device, int portIndex,
                            int baudRate) {
        if (mChipInfo == null) {
            return false;
        }
        // The other serial settings are fixed at 8, 1, 0 and false.
        return SerialConfigurator.setSerialParams(connection, device, portIndex, baudRate, 8, 1, 0,
                false, this.mChipInfo);
    }

    @Override
    public ByteBuffer wrap(byte[] buffer, int length) {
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
        if (mListener == null) {
            return;
        }
        // Capped at the array size, so a larger len cannot index past buf; packets under four
        // bytes are dropped.
        int minLen = Math.min(buf.length, len);
        if (minLen < 4) {
            return;
        }
        // buf[0] stays the type byte for any detected type other than the two below; CH344Q reads
        // buf[1] without a check on buf[0].
        byte cmdRe = buf[0];
        ChipType chipType = ChipDetector.detectChip(connection, mChipInfo.device);
        if (chipType == ChipType.CHIP_CH344L) {
            if (cmdRe != 0x00) {
                return;
            }
            cmdRe = buf[1];
        } else if (chipType == ChipType.CHIP_CH344Q) {
            cmdRe = buf[1];
        }
        if (cmdRe == 0x08) {//MSR Status
            // Inverts the last byte and keeps bits 0 to 3, so 0xF6 becomes 0x09 and RI and DCD are
            // reported set, DSR and CTS clear.
            byte msr = (byte) (~buf[minLen - 1] & 0x0F);
            // Only an exact repeat for the same port is suppressed; the first packet per port is
            // always reported.
            if (statusCache.containsKey(portIndex)) {
                Byte val = statusCache.get(portIndex);
                if (val != null) {
                    if (val == msr) {
                        return;
                    }
                }
            }
            statusCache.put(portIndex, msr);
            boolean ri = (msr & 0x08) != 0;
            boolean dsr = (msr & 0x02) != 0;
            boolean dcd = (msr & 0x01) != 0;
            boolean cts = (msr & 0x04) != 0;
            mListener.onModemStatus(portIndex, ri, dsr, dcd, cts);
        } else if (cmdRe == 0x02) {
            touchWriteErrorEntry(portIndex);
            mListener.onWriteError(portIndex);
        } else if (cmdRe == 0x04) {//Overrun error Status
            touchOverflowEntry(portIndex);
            mListener.onOverflow(portIndex);
        } else if (cmdRe == 0x44) {
            touchReadErrorEntry(portIndex);
            mListener.onReadError(portIndex);
        }
    }

    @Override
    public void setChipInfo(ChipEntity chipEntity) {
        mChipInfo = chipEntity;
        // chipEntity must not be null; its entry count is read immediately.
        createEntries(chipEntity.getSerialEntryCount());
    }

    @Override
    public int writeData(UsbDeviceConnection connection, byte[] buffer, int maxLen) throws UartException {
        if (mChipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Passes the fixed arguments 0 and 10 with the stored description.
        return BulkWriter.bulkWrite(connection, mChipInfo, 0, buffer, maxLen, 10);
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
