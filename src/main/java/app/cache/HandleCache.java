/*
 * Holds one process-wide, thread-safe map shared through a public static field.
 */
package app.cache;

import java.util.concurrent.ConcurrentHashMap;

public class HandleCache {
  public static final ConcurrentHashMap entries = new ConcurrentHashMap();
}
