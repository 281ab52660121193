/*
 * Command parameter entry. It copies the shared fields from a BaseEntry and leaves name, status,
 * info and timeout at their defaults until the caller sets them.
 */
package param;

public final class CommandEntry extends BaseEntry {
    public String name;
    public app.protocol.CommandStep status;
    public String info;
    public short timeout;

    public CommandEntry(BaseEntry baseEntry) {
        super(baseEntry);
    }

    @Override
    public final String toString() {
        return "CommandEntry{name='" + this.name + "', status=" + this.status + ", timeout=" + this.timeout + ", info='" + this.info + "', parrentFolder=" + this.parentFolder + ", dataType=" + this.dataType + ", bytes=" + app.util.ByteUtils.toHex(this.bytes) + '}';
    }
}
