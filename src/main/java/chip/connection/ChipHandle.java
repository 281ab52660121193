package chip.connection;

import chip.model.SpiEntry;

import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.ch347lib.chip.ChipType;

/**
 * Groups the chip type, the SPI endpoints and the USB connection used together.
 */
public class ChipHandle {

    public ChipType chip;

    public SpiEntry spiEntry;

    public UsbDeviceConnection connection;
}
