/*
 * Drives a USB serial chip through the shared helper classes. setChipInfo stores the chip
 * description and passes its entry count to createEntries. Until it runs, writeData, setGpio and
 * isGpioSupported throw UartException and setBaudRate returns false, while RTS and DTR go straight
 * to SerialLineControl. Incoming packets reach onDataReceived, which picks the type byte by
 * detected chip model. It turns modem-status packets into listener calls, dropping repeats through
 * statusCache, and forwards error packets after touching the matching channel entry.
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
 * CH344 GPIO 驱动（CH344L / CH344Q）。
 * <p>
 * 状态包类型取自第 0 字节；CH344L / CH344Q 取自第 1 字节。
 */

public class Ch344GpioDriver extends AbstractChannelState implements GpioDriver {
    /**
     * Null until setChipInfo runs; onDataReceived reads its device without a null check, so
     * packets must not arrive before then.
     */
    public ChipEntity mChipInfo;
    public PortEventListener mListener;

    /**
     * Last modem-status nibble reported per port index, so a repeated status packet is not reported
     * twice.
     */
    public final HashMap<Integer, Byte> statusCache = new HashMap<>();


    @Override
    public boolean hasPendingData() {
        return false;
    }

    @Override
    public int writeData(UsbDeviceConnection connection, byte[] buffer, int maxLen) throws UartException {
        if (mChipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Hands the transfer to BulkWriter with the stored description and the fixed arguments 0
        // and 10, returning whatever count it reports.
        return BulkWriter.bulkWrite(connection, mChipInfo, 0, buffer, maxLen, 10);
    }

    @Override
    public boolean setRts(UsbDeviceConnection connection, UsbDevice device, int portIndex,
                                   boolean isHigh) {
        return SerialLineControl.setRts(connection, device, portIndex, isHigh);
    }

    @Override
    public boolean setGpio(UsbDeviceConnection connection, int gpioIndex,
                           GpioDirection direction) throws UartException, UartIoException {
        if (mChipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // The enable flag is always true, so this only turns a pin on with the given direction;
        // the index is forwarded without a range check.
        return GpioController.enableGpio(connection, mChipInfo, gpioIndex, true, direction);
    }

    @Override
    public boolean setBaudRate(UsbDeviceConnection connection, UsbDevice device, int portIndex,
                            int baudRate) {
        if (mChipInfo == null) {
            return false;
        }
        // Only the baud rate varies per call; the remaining settings are fixed at 8, 1, 0 and
        // false for every port.
        return SerialConfigurator.setSerialParams(connection, device, portIndex, baudRate, 8, 1, 0,
                false, mChipInfo);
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
        // Without a listener nothing is parsed, so statusCache is not updated either.
        if (mListener == null) {
            return;
        }
        // Bounds reads by the smaller of the array size and the reported length, so a len larger
        // than buf cannot index past it; for example, len 10 with an 8-byte array reads the status
        // from buf[7].
        int minLen = Math.min(buf.length, len);
        if (minLen < 4) {
            return;
        }
        // The type byte defaults to buf[0], and both detected models checked below move it to
        // buf[1] with no condition on buf[0].
        byte cmdRe = buf[0];
        // The chip is detected again for every packet, using the device stored in mChipInfo.
        ChipType chipType = ChipDetector.detectChip(connection, mChipInfo.device);
        if (chipType == ChipType.CHIP_CH344L) {
            cmdRe = buf[1];
        } else if (chipType == ChipType.CHIP_CH344Q) {
            cmdRe = buf[1];
        }
        if (cmdRe == 0x08) {//MSR Status
            // The last byte carries the status bits inverted, and only the low four are kept; for
            // example, 0xF6 gives 0x09, reporting RI and DCD set and DSR and CTS clear.
            byte msr = (byte) (~buf[minLen - 1] & 0x0F);
            // A port's first status and any change are reported, while an identical nibble for the
            // same port returns without a callback.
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
        // chipEntity must not be null, since its entry count is read right away; calling again
        // replaces the description and passes the new count to createEntries.
        mChipInfo = chipEntity;
        createEntries(chipEntity.getSerialEntryCount());
    }

    @Override
    public ChipEntity createChipInfo(UsbDevice usbDevice, ChipType chipType) {
        return PortConfigFactory.buildConfig(usbDevice, chipType);
    }

    @Override
    public boolean isGpioSupported() throws UartException {
        if (mChipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return mChipInfo.chipType.supportGPIO;
    }


}
