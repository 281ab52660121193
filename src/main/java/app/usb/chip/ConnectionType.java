package app.usb.chip;

public enum ConnectionType {
    TYPE_NORMAL,
    TYPE_VCP,
    TYPE_HID;

    /** Returns the ConnectionType constant with the given name. */
    public static ConnectionType fromName(String name) {
        return Enum.valueOf(ConnectionType.class, name);
    }
}
