package app.usb.config;

public class ConfigWrapper {
    public byte kind;
    public short flags;
    public final ConfigContainer container = new ConfigContainer();
}
