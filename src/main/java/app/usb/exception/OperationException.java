package app.usb.exception;

/**
 * Checked exception that carries only a message and no cause.
 */
public class OperationException extends Exception {
    public OperationException(String message) {
        super(message);
    }
}
