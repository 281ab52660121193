/*
 * Pairs a kind byte and version with a ConfigContainer made per wrapper.
 */
package app.usb.config;

public class ConfigWrapper {
    public byte kind;
    public short version;
    public final ConfigContainer container = new ConfigContainer();
}
