package app.error;

public class UartException extends Exception {
  public UartException(String s) {
    super(s);
  }
}
