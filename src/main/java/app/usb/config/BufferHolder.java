package app.usb.config;

/**
 * Holds a transfer buffer alongside its header metadata.
 */
public class BufferHolder {
    public short size;
    public byte version;
    public byte mode;
    public byte[] data = new byte[4];
    public final HwStreamParams header = new HwStreamParams();
}
