/*
 * Drives a serial chip of two models through the shared helper classes, with GPIO index limits
 * chosen by chip type and a port-enable map that gates baud-rate changes. The expected order is
 * setChipInfo, which stores the description and passes its entry count to createEntries, then
 * initGpio, which marks ports 0 to 3 enabled. Only after both will setBaudRate configure a port.
 * onDataReceived reads the packet type from buf[1], decodes modem-status packets with repeat
 * suppression through statusCache, and forwards error packets to the listener.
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
 * CH346C 系列 GPIO 驱动（CH346C-M0 / CH346C-M1）。
 * <p>
 * CH346C-M0：{@link #setGpio} 仅支持 GPIO ID 6～7。
 * CH346C-M1：{@link #setGpio} 不支持大于 7 的 GPIO ID。
 * 状态包类型取自第 1 字节。
 */

public class Ch346cGpioDriver extends AbstractChannelState implements GpioDriver {
    /**
     * Chip description; setGpio uses it without a null check, unlike setBaudRate and writeData.
     */
    public ChipEntity mChipInfo;
    /**
     * While null, onDataReceived returns before looking at the packet.
     */
    public PortEventListener mListener;

    /**
     * Holds the last modem-status nibble reported per port index; only modem-status packets update
     * it.
     */
    public final HashMap<Integer, Byte> statusCache = new HashMap<>();
    /**
     * Enabled flag per port index, filled only by initGpio.
     */
    public final HashMap<Integer, Boolean> portEnabled = new HashMap<>();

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
        // The allowed indexes depend on the stored chip type. The M0 model accepts exactly 6 and
        // 7, and the M1 model any index up to 7, so 8 throws for both; other types pass any index
        // through.
        if (mChipInfo.chipType == ChipType.CHIP_CH346C_M0) {
            if (gpioIndex == 6 || gpioIndex == 7) {
                return GpioController.enableGpio(connection, mChipInfo, gpioIndex, true,
                        direction);
            } else {
                throw new UartException("gpioIndex are not supported!");
            }
        } else if (mChipInfo.chipType == ChipType.CHIP_CH346C_M1) {
            if (gpioIndex <= 7) {
                return GpioController.enableGpio(connection, mChipInfo, gpioIndex, true,
                        direction);
            } else {
                throw new UartException("gpioIndex are not supported!");
            }
        }
        // Reached only for chip types other than the two checked above; the index is forwarded
        // unchecked.
        return GpioController.enableGpio(connection, mChipInfo, gpioIndex, true, direction);

    }

    @Override
    public boolean setBaudRate(UsbDeviceConnection connection, UsbDevice device, int portIndex,
                            int baudRate) {
        if (mChipInfo == null) {
            return false;
        }
        // Only indexes that initGpio registered are configured; any other returns false without
        // configuring the port.
        if (!Boolean.TRUE.equals(portEnabled.get(portIndex))) {
            return false;
        }
        // Reached only after both setChipInfo and initGpio; the settings other than the baud rate
        // are fixed at 8, 1, 0 and false.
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
        // Registers indexes 0 to 3 as enabled.
        for (int i = 0; i < 4; i++) {
            // Repeated calls rewrite the same four entries; port 4 and above stay absent, so
            // setBaudRate returns false for them.
            portEnabled.put(i, true);
        }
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
        // Bounds reads to the smaller of the array size and len; packets under four bytes are
        // dropped without a callback.
        int minLen = Math.min(buf.length, len);
        if (minLen < 4) {
            return;
        }
        // Unlike the chip-detecting drivers in this package, the type byte here is always buf[1],
        // and buf[0] is not checked.
        byte cmdRe = buf[1];
        if (cmdRe == 0x08) {//MSR Status
            // Keeps the low four bits of the inverted last byte; for example, 0xF6 becomes 0x09,
            // so RI and DCD are reported set and DSR and CTS clear.
            byte msr = (byte) (~buf[minLen - 1] & 0x0F);
            // An unchanged nibble for the same port returns without a callback, while the first
            // status per port is always reported.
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
        // chipEntity must not be null, as its serial entry count is read at once.
        createEntries(chipEntity.getSerialEntryCount());
    }

    @Override
    public int writeData(UsbDeviceConnection connection, byte[] buffer, int maxLen) throws UartException {
        if (mChipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Passes the fixed arguments 0 and 10 to BulkWriter along with the stored chip
        // description.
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
