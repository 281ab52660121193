package driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import app.error.UartException;
import cn.zenmerel.uartlib.base.gpio.GpioDirection;
import cn.zenmerel.uartlib.chip.type.ChipType;
import model.ChipEntity;
import lorravo.PortEventListener;

import java.nio.ByteBuffer;

/**
 * Common interface of the chip drivers.
 */
public interface GpioDriver {

    /**
     * create a buffer over the given data
     *
     * @param data the data feed in
     * @param len  the effect length of data
     * @return the data buffer
     */
    ByteBuffer wrap(byte[] data, int len);

    /**
     * Only the CH347 and CH339 drivers return true; ReadDispatcher then passes their data through
     * wrap.
     */
    boolean hasPendingData();

    /**
     * Implementations drive the DTR line of the given port with this level rather than a GPIO pin.
     */
    boolean setDtr(UsbDeviceConnection connection, UsbDevice device, int portIndex, boolean level);

    /**
     * @param connection connection of desired USB device
     * @param gpioIndex  the index of the GPIO pin
     * @param dir        the setting which would be applied to the gpio
     * @return operation result
     * @throws UartException invalid gpioIndex or the chip information hasn't been set
     */
    boolean setGpio(UsbDeviceConnection connection, int gpioIndex, GpioDirection dir) throws Exception;


    /**
     * 保存芯片信息，并按其中的数量创建条目
     *
     * @param chipInfo 芯片信息对象
     */
    void setChipInfo(ChipEntity chipInfo);

    /**
     * @param connection connection of desired USB device
     * @param data       data buffer
     * @param len        the number of bytes
     * @return transfer result
     * @throws UartException chip information hasn't been set
     */
    int writeData(UsbDeviceConnection connection, byte[] data, int len) throws UartException;

    /**
     * Implementations apply serial parameters (8 data bits, 1 stop bit) at the given rate and
     * return false when no chip information is set.
     */
    boolean setBaudRate(UsbDeviceConnection connection, UsbDevice device, int portIndex, int baudRate);


    /**
     * initialize the GPIO pins
     *
     * @param connection connection of desired USB device
     * @return initialization result
     */
    boolean initGpio(UsbDeviceConnection connection);

    void setListener(PortEventListener callback);

    /**
     * Implementations drive the RTS line of the given port with this level.
     */
    boolean setRts(UsbDeviceConnection connection, UsbDevice device, int portIndex, boolean level);

    /**
     * Receives interrupt data for one port; implementations may ignore it entirely.
     */
    void onDataReceived(UsbDeviceConnection connection, int portIndex, byte[] data, int len);

    ChipEntity createChipInfo(UsbDevice usbDevice, ChipType chipType);

    /**
     * Throws when chip information has not been set, instead of returning false.
     */
    boolean isGpioSupported() throws Exception;
}
