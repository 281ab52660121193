package app.usb.exception;

/**
 * Checked exception that carries only a message and no cause.
 */
public class ChipException extends Exception {
    public ChipException(String message) {
        super(message);
    }
}
