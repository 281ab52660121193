package app.usb.config;

public class ConfigContainer {
    public int count;
    public ConfigFields config;

    public ConfigContainer() {
        // The ConfigFields instance is the one held in config; the HwStreamConfig built here is
        // discarded right away.
        config = new ConfigFields();
        new HwStreamConfig();
    }
}
