package app.usb.config;

/**
 * The hardware stream configuration block that SpiConfigurator.getHwStreamCfg reads from the chip.
 */
public class HwStreamConfig {
    public short size;
    public byte version;
    public byte mode;
    public byte[] data = new byte[4];
    /**
     * Final, so the header fields are filled in place and the object is never replaced.
     */
    public final HwStreamParams header = new HwStreamParams();
}
