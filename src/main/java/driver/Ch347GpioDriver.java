/*
 * Drives a single serial chip through the shared helper classes, differing from the sibling
 * drivers in that hasPendingData returns true. setChipInfo stores the chip description and passes
 * its entry count to createEntries. Before that, writeData, setGpio and isGpioSupported throw
 * UartException and setBaudRate returns false. onDataReceived reads the packet type from buf[1]
 * and reports modem-status changes once per distinct value through statusCache. It forwards write,
 * overflow and read error packets to the listener after touching the matching channel entry.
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
import zalderex.PortConfigFactory;
import lorravo.PortEventListener;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * CH347TF GPIO 驱动。
 * <p>
 * 状态包类型取自第 1 字节。
 */
public class Ch347GpioDriver extends AbstractChannelState implements GpioDriver {
    /**
     * Null until setChipInfo runs; the methods that need it check for null first.
     */
    public ChipEntity mChipInfo;
    /**
     * While null, every incoming packet is dropped before parsing.
     */
    public PortEventListener mListener;
    /**
     * Last reported modem-status nibble per port index, used to drop repeats.
     */
    public final HashMap<Integer, Byte> statusCache = new HashMap<>();


    @Override
    public boolean hasPendingData() {
        // Unlike most other drivers, this one always reports pending data.
        return true;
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
        // The enable flag is always true, and the index is not range-checked here.
        return GpioController.enableGpio(connection, mChipInfo, gpioIndex, true, direction);

    }

    @Override
    public boolean setBaudRate(UsbDeviceConnection connection, UsbDevice device, int portIndex,
                            int baudRate) {
        if (mChipInfo == null) {
            return false;
        }
        // Only baudRate varies per call; the other settings are fixed at 8, 1, 0 and false.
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
        if (mListener == null) {
            return;
        }
        // Uses the smaller of buf.length and len, so the status byte stays inside the array; fewer
        // than four bytes means no callback.
        int minLen = Math.min(buf.length, len);
        if (minLen < 4) {
            return;
        }
        // The type byte is always buf[1], with no chip detection.
        byte cmdRe = buf[1];
        if (cmdRe == 0x08) {//MSR Status
            // The last byte's low nibble is inverted, so 0xF6 yields 0x09, reporting RI and DCD
            // set and DSR and CTS clear.
            byte msr = (byte) (~buf[minLen - 1] & 0x0F);
            // Only an exact repeat for the same port is suppressed; a change or a first packet
            // reaches the listener.
            if (statusCache.containsKey(portIndex)) {
                Byte val = statusCache.get(portIndex);
                if (val != null) {
                    if (val == msr) {
                        return;
                    }
                }
            }
            // Stored before the callback, so a listener that throws still leaves this value cached
            // and an identical next packet is skipped.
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
        // chipEntity must not be null, since its fields are read right away.
        mChipInfo = chipEntity;
        byte[] cfgIssueBuf = new byte[chipEntity.getMaxBulkPacketSize()];
        createEntries(chipEntity.getSerialEntryCount());
    }

    @Override
    public int writeData(UsbDeviceConnection connection, byte[] buffer, int maxLen) throws UartException {
        if (mChipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Passes the fixed arguments 0 and 10 with the stored description to BulkWriter.
        return BulkWriter.bulkWrite(connection, mChipInfo, 0, buffer, maxLen, 10);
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
