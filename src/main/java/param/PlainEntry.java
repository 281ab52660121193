/*
 * Entry holding only the shared BaseEntry fields, with BaseEntry's toString.
 */
package param;

public final class PlainEntry extends BaseEntry {
    public PlainEntry(BaseEntry baseEntry) {
        super(baseEntry);
    }
}
