/*
 * Holds serialFlags, a thread-safe map with Object keys and Object values.
 */
package chip.registry;

import java.util.concurrent.ConcurrentHashMap;

public class ChipRegistry {

    public final ConcurrentHashMap<Object, Object> serialFlags = new ConcurrentHashMap<Object, Object>();

}
