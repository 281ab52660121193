/*
 * Read-only text parameter entry. It copies the shared fields from a BaseEntry, and the caller
 * sets name and info.
 */
package param;

public final class InfoEntry extends BaseEntry {
    public String name;
    public String info;

    public InfoEntry(BaseEntry baseEntry) {
        super(baseEntry);
    }

    @Override
    public final String toString() {
        return "InfoEntry{name='" + this.name + "', info='" + this.info + "', parrentFolder=" + this.parentFolder + ", dataType=" + this.dataType + ", bytes=" + app.util.ByteUtils.toHex(this.bytes) + '}';
    }
}
