/*
 * Folder parameter entry. It copies the shared fields from a BaseEntry.
 */
package param;

import java.util.ArrayList;

public final class FolderEntry extends BaseEntry {
    public String name;
    /**
     * This is a raw list, printed through its own toString, and printed as null until set.
     */
    public ArrayList listOfChildren;

    public FolderEntry(BaseEntry baseEntry) {
        super(baseEntry);
    }

    @Override
    public final String toString() {
        return "FolderEntry{listOfChildren=" + this.listOfChildren + ", name='" + this.name + "', parrentFolder=" + this.parentFolder + ", dataType=" + this.dataType + ", bytes=" + app.util.ByteUtils.toHex(this.bytes) + '}';
    }
}
