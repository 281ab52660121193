/*
 * Four-byte integer parameter entry. It copies the shared fields from a BaseEntry, and one final
 * kind picks its label.
 */
package param;

public final class IntEntry extends BaseEntry {
    /**
     * All four numbers are Java ints for both kinds and are printed as stored.
     */
    public int current;
    public int minimum;
    public int maximum;
    public String units;
    // 0: Int32, otherwise UInt32
    public final int kind;

    public IntEntry(BaseEntry baseEntry, int kind) {
        super(baseEntry);
        this.kind = kind;
    }

    @Override
    public final String toString() {
        // Kind affects only the label, so the fields print the same either way. Kind 0 gives
        // Int32Entry, and kind 5 falls to the default, UInt32Entry.
        switch (this.kind) {
            case 0:
                return "Int32Entry{current=" + this.current + ", minimum=" + this.minimum + ", maximum=" + this.maximum + ", units='" + this.units + "', parrentFolder=" + this.parentFolder + ", dataType=" + this.dataType + ", bytes=" + app.util.ByteUtils.toHex(this.bytes) + '}';
            default:
                return "UInt32Entry{current=" + this.current + ", minimum=" + this.minimum + ", maximum=" + this.maximum + ", units='" + this.units + "', parrentFolder=" + this.parentFolder + ", dataType=" + this.dataType + ", bytes=" + app.util.ByteUtils.toHex(this.bytes) + '}';
        }
    }
}
