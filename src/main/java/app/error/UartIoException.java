package app.error;

/**
 * Checked exception with a message only; there is no cause constructor.
 */
public class UartIoException extends Exception {
  public UartIoException(String message) {
    super(message);
  }
}
