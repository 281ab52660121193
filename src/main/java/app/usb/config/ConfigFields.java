/*
 * Plain holder of public configuration fields; each ConfigContainer creates one.
 */
package app.usb.config;

public class ConfigFields {
    public byte typeCode;
    public byte subType;
    public byte mode;
    public short length;
    public byte channel;
    public int offset;
    public byte status;
    public byte reserved;
}
