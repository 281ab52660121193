package app.usb.config;

/**
 * The nine little-endian words at the start of the SPI configuration block (SpiConfigurator.getHwStreamCfg).
 */
public class HwStreamParams {
    /**
     * Each field is a signed 16-bit word; mask with 0xFFFF to read it unsigned.
     */
    public short field0, field1, field2, field3, field4, field5, field6, field7, field8;
}
