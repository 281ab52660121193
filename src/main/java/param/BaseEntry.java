/*
 * Holds the fields that every parameter entry shares. Subclasses copy them from a parsed BaseEntry
 * through the copy constructor.
 */
package param;

public class BaseEntry {
    public byte[] bytes;
    public short parentFolder;
    public app.protocol.ParameterType dataType;
    public byte dataTypeRaw;

    public BaseEntry() {
    }

    public BaseEntry(BaseEntry obj) {
        this.parentFolder = obj.parentFolder;
        this.dataType = obj.dataType;
        this.dataTypeRaw = obj.dataTypeRaw;
        // The byte array is shared with obj, not copied.
        this.bytes = obj.bytes;
    }

    @Override
    public String toString() {
        // The hidden flag is the high bit of dataTypeRaw: 0x89 prints true, 0x09 false.
        return "BaseEntry{parrentFolder=" + this.parentFolder + ", dataType=" + this.dataType + ", dataTypeRaw=" + this.dataTypeRaw + ", isHidden=" + ((this.dataTypeRaw & 0x80) != 0) + ", bytes=" + app.util.ByteUtils.toHex(this.bytes) + "}";
    }
}
