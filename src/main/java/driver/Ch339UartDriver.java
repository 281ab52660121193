package driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.base.gpio.GpioDirection;
import cn.zenmerel.uartlib.chip.type.ChipType;
import app.error.UartException;
import model.ChipEntity;
import usb.bulk.BulkWriter;
import usb.serial.SerialConfigurator;
import usb.state.SerialLineControl;
import zalderex.PortConfigFactory;
import lorravo.PortEventListener;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * UART driver for chips without GPIO support.
 *
 * <p>Status packets carry their type in the second byte.
 */
public class Ch339UartDriver extends AbstractChannelState implements GpioDriver {
    /**
     * Both driver state fields stay null until setChipInfo and setListener are called.
     */
    public ChipEntity chipInfo;
    /**
     * Null until setListener; until then onDataReceived drops every packet without parsing it.
     */
    public PortEventListener listener;
    /**
     * Last reported modem status per port, used to drop repeated status packets.
     */
    public final HashMap statusCache = new HashMap();

    /**
     * The buffer shares buff, so later writes to buff show through it.
     */
    @Override
    public final ByteBuffer wrap(byte[] buff, int len) {
        return ByteBuffer.wrap(buff, 0, len);
    }

    @Override
    public final boolean isGpioSupported() throws Exception {
        // Throw an exception to notify the user that the GPIO is not supported.
        throw new Exception("Not support yet!");
    }

    @Override
    public final ChipEntity createChipInfo(UsbDevice device, ChipType chipType) {
        // Same builder as the other drivers; the result still has to be passed to setChipInfo.
        return PortConfigFactory.buildConfig(device, chipType);
    }

    @Override
    public final void setChipInfo(ChipEntity chipInfo) {
        // chipInfo must not be null here or the next call throws.
        this.chipInfo = chipInfo;
        // buffer sized to the largest bulk-in packet; it is not used further
        byte[] buff = new byte[chipInfo.getMaxBulkPacketSize()];
        // one channel entry per serial entry
        createEntries(chipInfo.getSerialEntryCount());
    }

    @Override
    public final int writeData(UsbDeviceConnection connection, byte[] buff, int len)
            throws UartException {
        if (chipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }

        // Writes go through bulkWrite with endpoint index 0 and a timeout of 10.
        return BulkWriter.bulkWrite(connection, chipInfo, 0, buff, len, 10);
    }

    @Override
    public final boolean hasPendingData() {
        // Unlike most other drivers, this one always reports pending data.
        return true;
    }

    /**
     * Reports success without sending anything to the device.
     */
    @Override
    public final boolean initGpio(UsbDeviceConnection connection) {
        return true;
    }

    @Override
    public final boolean setGpio(UsbDeviceConnection connection, int gpioNbr, GpioDirection direction) throws Exception {
        // Throw an exception to notify the user that the GPIO is not supported.
        throw new Exception("Not support yet!");
    }

    /**
     * Fixed 8 data bits, 1 stop bit, no parity and no break; only the baud rate varies.
     */
    @Override
    public final boolean setBaudRate(UsbDeviceConnection connection, UsbDevice device, int portNum, int baudRate) {
        // Before setChipInfo this returns false without touching the device.
        if (chipInfo == null) {
            return false;
        }
        int dataBits = 8;
        int stopBits = 1;
        int parity = 0;
        boolean enableBreak = false;

        if (SerialConfigurator.setSerialParams(connection, device, portNum, baudRate, dataBits, stopBits, parity, enableBreak,chipInfo))
            return true;
        return false;
    }

    @Override
    public final void setListener(PortEventListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean setDtr(UsbDeviceConnection connection, UsbDevice device, int portNum, boolean isEnable) {
        // DTR and RTS skip the chipInfo check and go straight to SerialLineControl.
        return SerialLineControl.setDtr(connection, device, portNum, isEnable);
    }

    @Override
    public final boolean setRts(UsbDeviceConnection connection, UsbDevice device, int portNum, boolean isEnable) {
        return SerialLineControl.setRts(connection, device, portNum, isEnable);
    }

    @Override
    public final void onDataReceived(UsbDeviceConnection connection, final int portNum, final byte[] buffer,
                               final int dataLength) {
        if (listener == null)
            return;

        // Bounding by buffer.length keeps a too-large dataLength from reading past the array.
        int actualLength = Math.min(buffer.length, dataLength);

        // Packets shorter than 4 bytes are dropped without any callback.
        if (actualLength < 4)
            return;

        // The packet type is always taken from the second byte on this chip family.
        int pos = 1;

        // The status byte is the last valid byte, inverted, and only its low 4 bits are kept.
        if (buffer[pos] == 8) {
            // cache modem status to avoid duplicate callbacks
            byte modemStatus = (byte) ((~buffer[actualLength - 1]) & 0x0f);

            // Keys are boxed port numbers and values are Byte, matching the put below.
            if (statusCache.containsKey(portNum)) {
                Byte cachedStatus = (Byte) statusCache.get(portNum);
                // The first packet for a port always reports, since nothing is cached yet.
                if (cachedStatus != null && cachedStatus.byteValue() == modemStatus) {
                    return;
                }
            }

            // Only reached when the port is new or its status has changed.
            statusCache.put(portNum, modemStatus);

            // Bit 3, bit 1, bit 0 and bit 2 are passed in that order to the listener.
            listener.onModemStatus(
                    portNum,
                    (modemStatus & (1 << 3)) != 0,
                    (modemStatus & (1 << 1)) != 0,
                    (modemStatus & (1 << 0)) != 0,
                    (modemStatus & (1 << 2)) != 0);

            return; // modem status handled, skip other checks
        }

        // Types 2, 4 and 'D' each touch their entry before notifying; any other type is ignored.
        if (buffer[pos] == 0x02) {
            // The entry is touched before the listener runs.
            touchWriteErrorEntry(portNum);
            listener.onWriteError(portNum);
            return;
        }

        if (buffer[pos] == 0x04) {
            touchOverflowEntry(portNum);
            listener.onOverflow(portNum);
            return;
        }

        // The type is compared with the ASCII value of 'D'.
        if (buffer[pos] == 'D') {
            touchReadErrorEntry(portNum);
            listener.onReadError(portNum);
        }
    }
}
