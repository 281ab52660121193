/*
 * Text parameter entry. It copies the shared fields from a BaseEntry, and the caller sets name,
 * value and maxLength.
 */
package param;

public final class StringEntry extends BaseEntry {
    public String name;
    public String value;
    public short maxLength;

    public StringEntry(BaseEntry baseEntry) {
        super(baseEntry);
    }

    @Override
    public final String toString() {
        // maxLength is printed under the label stringMaxLength.
        return "StringEntry{name='" + this.name + "', value='" + this.value + "', stringMaxLength=" + this.maxLength + ", parrentFolder=" + this.parentFolder + ", dataType=" + this.dataType + ", bytes=" + app.util.ByteUtils.toHex(this.bytes) + '}';
    }
}
