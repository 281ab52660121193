/*
 * Checked exception carrying only a caller-supplied message; callers must declare or catch it.
 */
package app.error;

public class NoPermissionException extends Exception {
  public NoPermissionException(String message) {
    super(message);
  }
}
