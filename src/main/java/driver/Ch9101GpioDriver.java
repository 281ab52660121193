/*
 * Drives a serial chip family through the shared helper classes, keeping its state in chipInfo and
 * listener rather than the m-prefixed fields the sibling drivers use. setChipInfo must come first:
 * without it, writeData, setGpio and isGpioSupported throw UartException, setBaudRate returns
 * false, and onDataReceived reads chipInfo.device unchecked. onDataReceived detects the chip on
 * each packet to choose where the type byte sits and drops some packets whose first byte is
 * non-zero. It then turns modem-status packets into deduplicated listener calls and forwards error
 * packets.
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
 * CH9101 GPIO 驱动（CH9101U / CH9101H / CH9101N / CH9101UH / CH9101RY）。
 * <p>
 * CH344L 的状态包第 0 字节须为 0，类型取自第 1 字节。
 */

public class Ch9101GpioDriver extends AbstractChannelState implements GpioDriver {
    /**
     * Null until setChipInfo runs; every method that uses it checks for null except
     * onDataReceived.
     */
    public ChipEntity chipInfo;
    public PortEventListener listener;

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
        if (this.chipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Forwards any index, with the enable flag fixed at true.
        return GpioController.enableGpio(connection, this.chipInfo, gpioIndex, true, direction);
    }

    @Override
    public boolean setBaudRate(UsbDeviceConnection connection, UsbDevice device, int portIndex,
                            int baudRate) {
        if (this.chipInfo == null) {
            return false;
        }
        // Settings other than the baud rate are fixed at 8, 1, 0 and false.
        return SerialConfigurator.setSerialParams(connection, device, portIndex, baudRate, 8, 1, 0,
                false, this.chipInfo);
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
        this.listener = listener;
    }

    /**
     * 解析状态包并通知监听器。
     */
    @Override
    public void onDataReceived(UsbDeviceConnection connection, int portIndex, byte[] buf, int len) {
        if (this.listener == null) {
            return;
        }
        // Reads stay within the array even when len exceeds buf.length; a packet under four bytes
        // is dropped.
        int minLen = Math.min(buf.length, len);
        if (minLen < 4) {
            return;
        }
        // Any detected type other than the two below keeps buf[0] as the type byte; the CH344Q
        // branch moves to buf[1] without checking buf[0], and a CH344L packet starting with 0x01
        // is dropped.
        byte cmdRe = buf[0];
        // Detection runs for every packet, using chipInfo.device.
        ChipType chipType = ChipDetector.detectChip(connection, this.chipInfo.device);
        if (chipType == ChipType.CHIP_CH344L) {
            if (cmdRe != 0x00) {
                return;
            }
            cmdRe = buf[1];
        } else if (chipType == ChipType.CHIP_CH344Q) {
            cmdRe = buf[1];
        }
        if (cmdRe == 0x08) {//MSR Status
            // Inverts the last byte and keeps its low nibble, so 0xF6 gives 0x09 and RI and DCD
            // are reported set.
            byte msr = (byte) (~buf[minLen - 1] & 0x0F);
            // Only an unchanged value for the same port is skipped.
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
            this.listener.onModemStatus(portIndex, ri, dsr, dcd, cts);
        } else if (cmdRe == 0x02) {
            touchWriteErrorEntry(portIndex);
            this.listener.onWriteError(portIndex);
        } else if (cmdRe == 0x04) {//Overrun error Status
            touchOverflowEntry(portIndex);
            this.listener.onOverflow(portIndex);
        } else if (cmdRe == 0x44) {
            touchReadErrorEntry(portIndex);
            this.listener.onReadError(portIndex);
        }
    }

    @Override
    public void setChipInfo(ChipEntity chipEntity) {
        this.chipInfo = chipEntity;
        // chipEntity must not be null; its entry count goes to createEntries at once.
        createEntries(chipEntity.getSerialEntryCount());
    }

    @Override
    public int writeData(UsbDeviceConnection connection, byte[] buffer, int maxLen) throws UartException {
        if (this.chipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Sends through BulkWriter with the fixed arguments 0 and 10.
        return BulkWriter.bulkWrite(connection, this.chipInfo, 0, buffer, maxLen, 10);
    }

    @Override
    public ChipEntity createChipInfo(UsbDevice usbDevice, ChipType chipType) {
        return PortConfigFactory.buildConfig(usbDevice, chipType);
    }

    @Override
    public boolean isGpioSupported() throws UartException {
        if (this.chipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return this.chipInfo.chipType.supportGPIO;
    }


}
