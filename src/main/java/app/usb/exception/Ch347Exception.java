package app.usb.exception;

/**
 * Checked exception with a message only; callers must declare or catch it.
 */
public class Ch347Exception extends Exception {
    public Ch347Exception(String message) {
        super(message);
    }
}
