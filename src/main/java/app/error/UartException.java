package app.error;

/**
 * Checked exception for UART driver errors, e.g. writeData called before setChipInfo.
 */
public class UartException extends Exception {
  public UartException(String message) {
    super(message);
  }
}
