/*
 * Checked exception carrying only a caller-supplied message; callers must declare or catch it.
 */
package app.error;

public class DeviceNotConnectedException extends Exception {
  public DeviceNotConnectedException(String message) {
    super(message);
  }
}
