package app.usb.exception;

/**
 * Checked exception that carries only a message and no cause.
 */
public class TransferException extends Exception {
    public TransferException(String message) {
        super(message);
    }
}
