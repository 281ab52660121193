/*
 * Holds one-byte and two-byte integer parameter entries in one class. It copies the shared fields
 * from a BaseEntry and stores current, minimum and maximum as Java shorts whatever the kind, so
 * all four kinds share one field layout. The final kind, set once in the constructor, only picks
 * the label toString prints.
 */
package param;

public final class SmallIntEntry extends BaseEntry {
    public short current;
    public short minimum;
    public short maximum;
    public String units;
    // 0: Int16, 1: Int8, 2: UInt16, otherwise UInt8
    public final int kind;

    public SmallIntEntry(BaseEntry baseEntry, int kind) {
        super(baseEntry);
        this.kind = kind;
    }

    @Override
    public final String toString() {
        // Fields print as the stored shorts with no conversion by kind. Kind 1 gives Int8Entry,
        // and kind 3 or any value beyond 2, such as 9, falls to UInt8Entry.
        switch (this.kind) {
            case 0:
                return "Int16Entry{current=" + this.current + ", minimum=" + this.minimum + ", maximum=" + this.maximum + ", units='" + this.units + "', parrentFolder=" + this.parentFolder + ", dataType=" + this.dataType + ", bytes=" + app.util.ByteUtils.toHex(this.bytes) + '}';
            case 1:
                return "Int8Entry{current=" + this.current + ", minimum=" + this.minimum + ", maximum=" + this.maximum + ", units='" + this.units + "', parrentFolder=" + this.parentFolder + ", dataType=" + this.dataType + ", bytes=" + app.util.ByteUtils.toHex(this.bytes) + '}';
            case 2:
                return "UInt16Entry{current=" + this.current + ", minimum=" + this.minimum + ", maximum=" + this.maximum + ", units='" + this.units + "', parrentFolder=" + this.parentFolder + ", dataType=" + this.dataType + ", bytes=" + app.util.ByteUtils.toHex(this.bytes) + '}';
            default:
                return "UInt8Entry{current=" + this.current + ", minimum=" + this.minimum + ", maximum=" + this.maximum + ", units='" + this.units + "', parrentFolder=" + this.parentFolder + ", dataType=" + this.dataType + ", bytes=" + app.util.ByteUtils.toHex(this.bytes) + '}';
        }
    }
}
