/*
 * Selection parameter entry. It copies the shared fields from a BaseEntry, and the caller fills in
 * the options text, the chosen value, its limits and default, and the labels.
 */
package param;

public final class TextSelectionEntry extends BaseEntry {
    public String name;
    public String options;
    public short value;
    public short min;
    public short max;
    public short defaults;
    public String unit;
    public String label;

    public TextSelectionEntry(BaseEntry baseEntry) {
        super(baseEntry);
    }

    @Override
    public final String toString() {
        String hex = app.util.ByteUtils.toHex(this.bytes);
        StringBuilder bytesAsChar = new StringBuilder();
        // The loop needs bytes to be non-null.
        for (byte b : this.bytes) {
            // A cast byte sign-extends, so 0x41 shows as 'A' but 0x80 becomes U+FF80 rather than
            // U+0080.
            bytesAsChar.append((char) b);
        }
        return "TextSelectionEntry{name='" + this.name + "', options='" + this.options + "', value=" + this.value + ", min=" + this.min + ", max=" + this.max + ", defaults=" + this.defaults + ", unit='" + this.unit + "', parrentFolder=" + this.parentFolder + ", dataType=" + this.dataType + ", bytes=" + hex + ", bytesAsChar=" + bytesAsChar.toString() + '}';
    }
}
