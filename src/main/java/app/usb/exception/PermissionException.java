package app.usb.exception;

/**
 * Checked exception with a message only; callers must declare or catch it.
 */
public class PermissionException extends Exception {
    public PermissionException(String message) {
        super(message);
    }
}
