package chip.connection;

import chip.model.SpiEntry;

import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.ch347lib.chip.a_2;

/**
 * Groups the a_2 object, the SPI endpoints and the USB connection used together.
 */
public class ChipHandle {

    public a_2 chip;

    public SpiEntry spiEntry;

    public UsbDeviceConnection connection;
}
