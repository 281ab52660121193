/*
 * Adapts a USB serial chip to GpioDriver for serial writes, line control and GPIO. It keeps no
 * listener and never decodes incoming status packets. createChipInfo builds a ChipEntity, which
 * becomes active when setChipInfo stores it and sizes the inherited per-port entries. writeData,
 * setGpio, setBaudRate and isGpioSupported all read that stored chipInfo, while DTR and RTS are
 * forwarded to SerialLineControl without it.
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
 * Driver without callback or interrupt data handling.
 */
public class Ch9143GpioDriver extends AbstractChannelState implements GpioDriver {


    /**
     * Chip information must be set before setGpio, writeData or isGpioSupported, which otherwise
     * throw.
     */
    public ChipEntity chipInfo;

    /**
     * chipInfo stays null after construction until setChipInfo is called.
     */
    public Ch9143GpioDriver() {
        new HashMap<>();
    }

    /**
     * wrap the data into a buffer
     *
     * @param data packaged object
     * @param len  valid length of the object
     * @return the data buffer
     */
    @Override
    public final ByteBuffer wrap(byte[] data, int len) {
        // The buffer shares data without copying, with position 0 and limit len; ByteBuffer.wrap
        // throws IndexOutOfBoundsException for a len outside 0 to data.length.
        return ByteBuffer.wrap(data, 0, len);
    }

    @Override
    public final boolean hasPendingData() {
        // Always false in this driver.
        return false;
    }

    @Override
    public final boolean setDtr(UsbDeviceConnection connection, UsbDevice device, int index, boolean level) {
        // Needs no chipInfo, so it works before setChipInfo.
        return SerialLineControl.setDtr(connection, device, index, level);
    }

    @Override
    public final boolean setGpio(UsbDeviceConnection connection, int gpioIndex, cn.zenmerel.uartlib.base.gpio.GpioDirection dir) throws UartException, UartIoException {
        if (chipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // The pin index goes to GpioController unchanged, with no remapping or range check here.
        return cn.zenmerel.uartlib.base.gpio.GpioController.enableGpio(connection, chipInfo, gpioIndex, true, dir);
    }

    @Override
    public final void setChipInfo(ChipEntity chipInfo) {
        this.chipInfo = chipInfo;
        // chipInfo is assigned before the count is read, so a null argument clears the field and
        // then throws NullPointerException.
        createEntries(chipInfo.getSerialEntryCount());
    }

    @Override
    public final int writeData(UsbDeviceConnection connection, byte[] data, int len) throws UartException {
        if (chipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Returns BulkWriter's result unchanged.
        return BulkWriter.bulkWrite(connection, chipInfo, 0, data, len, 10);
    }

    @Override
    public final boolean setBaudRate(UsbDeviceConnection connection, UsbDevice device, int channel, int baudRate) {

        // A missing chipInfo gives false here instead of an exception.
        if (chipInfo == null) return false;

        // Only the channel and rate vary; the framing values are fixed, with 8 data bits and 1
        // stop bit.
        return SerialConfigurator.setSerialParams(
                connection,
                device,
                channel,
                baudRate,
                8,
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
     * Not implemented; the callback is ignored.
     *
     * @param callback the callback which would be set
     */
    @Override
    public final void setListener(PortEventListener callback) {
    }

    @Override
    public final boolean setRts(UsbDeviceConnection connection, UsbDevice device, int index, boolean level) {
        // Like setDtr, this forwards directly and needs no chipInfo.
        return SerialLineControl.setRts(connection, device, index, level);
    }

    /**
     * No listener is kept, so modem changes, write errors, overflows and read errors are never
     * reported, and the inherited entries are never touched from here.
     */
    @Override
    public final void onDataReceived(UsbDeviceConnection connection, int portIndex, byte[] data, int len) {
        // interrupt data is ignored
    }

    @Override
    public final ChipEntity createChipInfo(UsbDevice usbDevice, cn.zenmerel.uartlib.chip.type.ChipType chipType) {
        // The result is only returned; it takes effect once it is passed to setChipInfo.
        return PortConfigFactory.buildConfig(usbDevice, chipType);
    }

    @Override
    public final boolean isGpioSupported() throws UartException {
        if (chipInfo == null) {
            throw new UartException("this chip information is null,invoker method getChipInformation firstly?");
        }
        // Taken from the stored chip type, not queried from the device.
        return chipInfo.chipType.supportGPIO;
    }
}
