package product;

import java.util.HashMap;

/**
 * Shared static map with no synchronization; every user sees the same instance.
 */
public class ProductCache {

    public final static HashMap cache = new HashMap<>();

}
