package app.error;

public class UartIoException extends Exception {
  public UartIoException(String s) {
    super(s);
  }
}
