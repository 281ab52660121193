package param;

/**
 * Common fields of a parameter entry; subclasses copy them through the copy constructor.
 */
public class BaseEntry {
    public byte[] bytes;
    public short parentFolder;
    public app.protocol.ParameterType dataType;

    public BaseEntry() {
    }

    public BaseEntry(BaseEntry obj) {
        this.parentFolder = obj.parentFolder;
        this.dataType = obj.dataType;
        // Shares the same byte array rather than copying it.
        this.bytes = obj.bytes;
    }

    @Override
    public String toString() {
        short s = this.parentFolder;
        // dataType must be set, or this throws NullPointerException.
        return "BaseEntry{parrentFolder=" + ((int) s) + ", dataType=" + this.dataType + ", dataTypeRaw=" + ((int) this.dataType.getRaw()) + ", isHidden=" + this.dataType.isHidden() + ", bytes=" + app.util.ByteUtils.toHex(this.bytes) + "}";
    }
}
