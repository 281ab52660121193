/*
 * Reassembles frames from a byte stream. feed appends bytes to a queue, checkFrame judges its
 * head, and each complete frame whose checksum matches is wrapped in a Frame and passed to every
 * listener of the ConnectionManager. Bytes that cannot start a frame are dropped one at a time, so
 * the parser resynchronizes after noise. Frames failing the checksum are discarded whole.
 */
package app.parser;

import app.link.ManagerHolder;
import app.link.PacketCallback;
import frame.Frame;
import app.protocol.DeviceAddress;
import app.protocol.FrameType;
import app.util.Crc8;

import java.util.Iterator;
import java.util.LinkedList;

public class FrameParser {

    public final LinkedList buffer = new LinkedList();

    public ManagerHolder manager;

    // 1: a complete frame is buffered, 0: more bytes needed, -1: head of buffer is not a valid frame
    public final int checkFrame() {
        Iterator it = buffer.iterator();
        // Only three bytes are examined, but four must be buffered before any verdict.
        if (buffer.size() < 4) {
            return 0;
        }
        byte devAddr = ((Byte) it.next()).byteValue();
        if (!DeviceAddress.isValidDevAddr(devAddr)) {
            return -1;
        }
        byte length = ((Byte) it.next()).byteValue();
        // length is signed, so a raw byte above 127 reads as negative and is rejected. A frame
        // spans length + 2 bytes, so length 6 needs 8 buffered bytes.
        if (length > 64 || length < 4) {
            return -1;
        }
        byte fType = ((Byte) it.next()).byteValue();
        if (!FrameType.isValidTypes(fType)) {
            return -1;
        }
        if (buffer.size() >= length + 2) {
            return 1;
        }
        return 0;
    }

    public final void feed(byte[] data) {
        for (int j = 0; j < data.length; j++) {
            buffer.add(data[j]);
        }
        // Takes every complete frame the buffer holds; a partial frame waits for the next call.
        while (true) {
            int status = checkFrame();
            while (status == -1) {
                buffer.removeFirst();
                status = checkFrame();
            }
            if (status != 1) {
                return;
            }
            byte length = ((Byte) buffer.get(1)).byteValue();
            int frameLen = length + 2;
            byte[] fdata = new byte[frameLen];
            for (int i = 0; i < frameLen; i++) {
                fdata[i] = (Byte) buffer.pop();
            }
            byte expect = (byte) Crc8.crc8(fdata, length - 1);
            if (expect != fdata[frameLen - 1]) {
                // The bad frame is already popped, so scanning resumes at the byte after it.
                continue;
            }
            // Without a manager, the frame is consumed and dropped.
            if (this.manager != null) {
                Frame msg = new Frame(fdata);
                for (Object callback : manager.manager.listeners) {
                    ((PacketCallback) callback).onPacket(msg);
                }
            }
        }
    }
}
