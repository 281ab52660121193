package app.usb.exception;

/**
 * Checked exception with a message only; callers must declare or catch it.
 */
public class DeviceNotReadyException extends Exception {
    public DeviceNotReadyException(String message) {
        super(message);
    }
}
