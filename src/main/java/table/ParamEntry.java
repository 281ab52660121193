package table;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import app.protocol.CommandStep;
import app.protocol.ParameterType;
import app.util.AsciiReader;
import frame.ExtendedFrame;
import param.BaseEntry;
import param.CommandEntry;
import param.FolderEntry;
import param.InfoEntry;
import param.StringEntry;
import param.TextSelectionEntry;

/**
 * Parameter_Settings_Entry (0x2B). extPayload: field index, chunks remaining, then the entry data:
 * parent folder, type, name ending in NUL and the type's own fields. Later chunks of the same
 * field are kept in pages by chunk number; each repeats the index and chunks-remaining bytes.
 */
public final class ParamEntry extends ExtendedFrame {
    /**
     * TreeMap orders pages by chunk number, so they join in key order whatever their arrival
     * order.
     */
    public final Map<Integer, byte[]> pages = new TreeMap<>();
    public int childCount;

    public ParamEntry(byte[] inputBytes) {
        super(inputBytes);
    }

    // Joins the chunks and parses them into the entry class of their type; other types give the
    // base entry alone.
    public BaseEntry getEntry() {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        // The first two bytes of every chunk are skipped, e.g. a 10-byte chunk adds 8; a payload
        // shorter than two bytes throws.
        joined.write(this.extPayload, 2, this.extPayload.length - 2);
        for (byte[] page : this.pages.values()) {
            joined.write(page, 2, page.length - 2);
        }
        BaseEntry base = new BaseEntry();
        base.bytes = joined.toByteArray();
        // Any read past the end throws BufferUnderflowException; nothing here catches it.
        ByteBuffer buffer = ByteBuffer.wrap(base.bytes);
        // Masking keeps 0x80 as 128 rather than -128.
        base.parentFolder = (short) (buffer.get() & 0xFF);
        base.dataTypeRaw = buffer.get();
        base.dataType = ParameterType.valueOf(base.dataTypeRaw);
        String name = AsciiReader.readString(buffer);
        switch (base.dataType) {
            case TEXT_SELECTION: {
                TextSelectionEntry entry = new TextSelectionEntry(base);
                entry.name = name;
                entry.options = AsciiReader.readString(buffer);
                entry.value = (short) (buffer.get() & 0xFF);
                entry.min = (short) (buffer.get() & 0xFF);
                entry.max = (short) (buffer.get() & 0xFF);
                entry.defaults = (short) (buffer.get() & 0xFF);
                entry.unit = AsciiReader.readString(buffer);
                // split drops trailing empty strings, so "A;B;" gives two options.
                String[] options = entry.options.split(";");
                // A value beyond the list gives an empty label, e.g. "A;B" with value 2.
                entry.label = entry.value < options.length ? options[entry.value] : "";
                return entry;
            }
            case STRING: {
                StringEntry entry = new StringEntry(base);
                entry.name = name;
                entry.value = AsciiReader.readString(buffer);
                // The max length byte is optional; without it the field keeps its default.
                if (buffer.hasRemaining()) entry.maxLength = (short) (buffer.get() & 0xFF);
                return entry;
            }
            case FOLDER: {
                FolderEntry entry = new FolderEntry(base);
                entry.name = name;
                entry.listOfChildren = new ArrayList();
                // Child field indexes follow until 0xFF.
                while (buffer.hasRemaining()) {
                    // Reading stops at 0xFF or at the end of the data, whichever comes first.
                    int child = buffer.get() & 0xFF;
                    if (child == 0xFF) break;
                    entry.listOfChildren.add(child);
                }
                return entry;
            }
            case INFO: {
                InfoEntry entry = new InfoEntry(base);
                entry.name = name;
                entry.info = AsciiReader.readString(buffer);
                return entry;
            }
            case COMMAND: {
                CommandEntry entry = new CommandEntry(base);
                entry.name = name;
                entry.status = CommandStep.valueOf(buffer.get());
                entry.timeout = (short) (buffer.get() & 0xFF);
                entry.info = AsciiReader.readString(buffer);
                return entry;
            }
            default:
                // The name has been read but is not set on the returned base entry.
                return base;
        }
    }
}
