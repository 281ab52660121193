// A stand-in device for the tests and the launcher: a plain transmitter module behind the USB
// serial port. It reads the CRSF frames the app writes and answers from a small table of its own;
// test scope only (it drives Robolectric's USB shadows).
package stubs.module;

import android.hardware.usb.UsbDeviceConnection;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Frames are [address][length][type][payload][crc], length counting type to crc and the CRC-8
 * (polynomial 0xD5) taken over type and payload; extended frames start the payload with
 * [destination][origin]. The module answers a device ping (0x28) with its device information
 * (0x29), a parameter read (0x2C [field][chunk]) with that chunk of the field's entry (0x2B), and
 * a parameter write (0x2D [field][value]) changes its table. It keeps the last RC-channel frame
 * (0x16) decoded, and sends the telemetry frames whose values the caller gives.
 */
public final class StandInModule {
    private static final int ADDR_HANDSET = 0xEA;
    private static final int ADDR_MODULE = 0xEE;
    /** Entry bytes per 0x2B frame, so that a frame stays within 64 bytes. */
    private static final int CHUNK = 56;

    private static final int GPS = 0x02, BATTERY = 0x08, LINK_STATISTICS = 0x14, RC_CHANNELS = 0x16,
            ATTITUDE = 0x1E, FLIGHT_MODE = 0x21, PING = 0x28, DEVICE_INFO = 0x29, ENTRY = 0x2B,
            READ = 0x2C, WRITE = 0x2D, REMOTE = 0x3A, SUBTYPE_TIMING = 0x10;
    private static final int SELECTION = 0x09, STRING = 0x0A, FOLDER = 0x0B, INFO = 0x0C, COMMAND = 0x0D;

    /** One field of the table. */
    private static final class Entry {
        final int parent;
        final int type;
        final String name;
        /** Selection: the options "a;b;c"; string and info: the value; command: the info text. */
        String text = "";
        /** Selection: the chosen option; command: the status. */
        int value;
        int min;
        int max;
        int defaults;
        String unit = "";
        /** String: the maximum length; command: the timeout. */
        int limit;

        Entry(int parent, int type, String name) {
            this.parent = parent;
            this.type = type;
            this.name = name;
        }
    }

    private final String name;
    private final int serial;
    private final int hardwareVersion;
    private final int softwareVersion;
    private final List<Entry> table = new ArrayList<>();
    private final Map<Integer, Integer> counts = new TreeMap<>();
    private final List<byte[]> writes = new ArrayList<>();
    private final Object sendLock = new Object();
    private byte[] pending = new byte[0];
    private int[] channels;
    private UsbDeviceConnection connection;
    private OutputStream incomingPipe;
    private Thread pump;
    private volatile boolean running;

    public StandInModule(String name, int serial, int hardwareVersion, int softwareVersion) {
        this.name = name;
        this.serial = serial;
        this.hardwareVersion = hardwareVersion;
        this.softwareVersion = softwareVersion;
        // Field 0 is the root folder; the others hang below it (parent 0) or below the folder.
        add(0, FOLDER, name);
        Entry rate = add(0, SELECTION, "Packet Rate");
        rate.text = "25Hz;50Hz;100Hz;150Hz;200Hz;250Hz;333Hz Full;500Hz";
        rate.value = 5;
        rate.max = 7;
        rate.defaults = 5;
        int power = table.size();
        add(0, FOLDER, "TX Power");
        Entry maxPower = add(power, SELECTION, "Max Power");
        maxPower.text = "10;25;50;100;250;500";
        maxPower.value = 3;
        maxPower.max = 5;
        maxPower.defaults = 3;
        maxPower.unit = "mW";
        Entry model = add(0, STRING, "Model Name");
        model.text = "Model 1";
        model.limit = 16;
        add(0, INFO, "Version").text = (softwareVersion >> 16 & 0xFF) + "." + (softwareVersion >> 8 & 0xFF) + "." + (softwareVersion & 0xFF);
        add(0, COMMAND, "Bind").limit = 200;
    }

    private Entry add(int parent, int type, String name) {
        Entry e = new Entry(parent, type, name);
        table.add(e);
        return e;
    }

    /**
     * Starts answering on the port the app opened (call it once the app's open has returned): a
     * daemon thread drains what the app writes (unread bytes past 1 KiB would block the app's
     * writer) and replies. It polls, because the shadow's pipe wakes no waiting reader.
     */
    public void start(UsbSerialPort port) throws ReflectiveOperationException {
        // The connection the port was opened with (a private field of the port stub).
        Field field = UsbSerialPort.class.getDeclaredField("connection");
        field.setAccessible(true);
        connection = (UsbDeviceConnection) field.get(port);
        // The shadow's requestWait hands back at once the IN request the port queues on. Its pipe
        // is flushed after each write, since a reader waiting on an empty pipe otherwise only
        // looks again a second later.
        ShadowUsbRequest request = Shadow.extract(connection.requestWait());
        Field pipe = ShadowUsbRequest.class.getDeclaredField("incomingDataPipedOutputStream");
        pipe.setAccessible(true);
        incomingPipe = (OutputStream) pipe.get(request);
        InputStream outgoing = Shadows.shadowOf(connection).getOutgoingDataStream();
        running = true;
        pump = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                while (running) {
                    int available = outgoing.available();
                    if (available > 0) take(buffer, outgoing.read(buffer, 0, Math.min(available, buffer.length)));
                    else Thread.sleep(2);
                }
            } catch (IOException | InterruptedException e) {
                // stop() was called, or the pipe failed.
            }
        }, "stand-in module");
        pump.setDaemon(true);
        pump.start();
    }

    /** Ends the thread; call it after the app closed the port, as its reader then sees the writer gone. */
    public void stop() {
        running = false;
        if (pump != null) pump.interrupt();
    }

    private void take(byte[] bytes, int count) {
        byte[] data = Arrays.copyOf(pending, pending.length + count);
        System.arraycopy(bytes, 0, data, pending.length, count);
        int pos = 0;
        while (data.length - pos >= 2) {
            int len = data[pos + 1] & 0xFF;
            if (len < 2 || len > 62) {
                pos++;
                continue;
            }
            if (data.length - pos < len + 2) break;
            byte[] frame = Arrays.copyOfRange(data, pos, pos + len + 2);
            if (crc8(frame, 2, len + 1) != (frame[len + 1] & 0xFF)) {
                pos++;
                continue;
            }
            pos += len + 2;
            byte[] reply = handle(frame);
            if (reply != null) send(reply);
        }
        pending = Arrays.copyOfRange(data, pos, data.length);
    }

    /** Takes in one good frame and returns the reply to it, or null. */
    private synchronized byte[] handle(byte[] f) {
        int type = f[2] & 0xFF;
        counts.merge(type, 1, Integer::sum);
        if (type == RC_CHANNELS && f.length == 26) {
            // 16 channels of 11 bits, least significant bit first.
            int[] ch = new int[16];
            int acc = 0, bits = 0, k = 0;
            for (int i = 3; i < 25; i++) {
                acc |= (f[i] & 0xFF) << bits;
                for (bits += 8; bits >= 11 && k < 16; bits -= 11, acc >>>= 11) ch[k++] = acc & 0x7FF;
            }
            channels = ch;
            return null;
        }
        if ((type != PING && type != READ && type != WRITE) || f.length < 6) return null;
        int dest = f[3] & 0xFF;
        int origin = f[4] & 0xFF;
        if (dest != ADDR_MODULE && dest != 0) return null;
        if (type == PING) {
            byte[] id = (name + "\0").getBytes(StandardCharsets.US_ASCII);
            ByteBuffer info = ByteBuffer.allocate(id.length + 14).put(id)
                    .putInt(serial).putInt(hardwareVersion).putInt(softwareVersion);
            info.put((byte) (table.size() - 1)).put((byte) 0);
            return extended(DEVICE_INFO, origin, info.array());
        }
        if (f.length < 7) return null;
        int field = f[5] & 0xFF;
        if (type == WRITE) {
            byte[] value = Arrays.copyOfRange(f, 6, f.length - 1);
            byte[] write = new byte[value.length + 1];
            write[0] = (byte) field;
            System.arraycopy(value, 0, write, 1, value.length);
            writes.add(write);
            if (field < table.size() && value.length > 0) {
                Entry e = table.get(field);
                int v = value[0] & 0xFF;
                // Only selection and command fields take a written value in this stub. A string
                // field keeps its text, although CRSF defines string fields as writable.
                if (e.type == SELECTION && v >= e.min && v <= e.max || e.type == COMMAND) e.value = v;
            }
            return null;
        }
        if (f.length < 8 || field >= table.size()) return null;
        int chunk = f[6] & 0xFF;
        byte[] data = entryData(field);
        int chunks = (data.length + CHUNK - 1) / CHUNK;
        if (chunk >= chunks) return null;
        int from = chunk * CHUNK;
        int to = Math.min(data.length, from + CHUNK);
        ByteBuffer entry = ByteBuffer.allocate(2 + to - from).put((byte) field).put((byte) (chunks - 1 - chunk));
        entry.put(data, from, to - from);
        return extended(ENTRY, origin, entry.array());
    }

    /** [parent][type][name\0] and the data of the type; the reply to a read is a chunk of it. */
    private byte[] entryData(int field) {
        Entry e = table.get(field);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(e.parent);
        out.write(e.type);
        text(out, e.name);
        switch (e.type) {
            case FOLDER:
                for (int i = 0; i < table.size(); i++) if (i != field && table.get(i).parent == field) out.write(i);
                out.write(0xFF);
                break;
            case SELECTION:
                text(out, e.text);
                out.write(e.value);
                out.write(e.min);
                out.write(e.max);
                out.write(e.defaults);
                text(out, e.unit);
                break;
            case STRING:
                text(out, e.text);
                out.write(e.limit);
                break;
            case INFO:
                text(out, e.text);
                break;
            case COMMAND:
                out.write(e.value);
                out.write(e.limit);
                text(out, e.text);
                break;
        }
        return out.toByteArray();
    }

    private static void text(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
        out.write(0);
    }

    /** The last RC channel values received (16, 0..2047), or null before the first frame. */
    public synchronized int[] channels() {
        return channels == null ? null : channels.clone();
    }

    /** How many good frames of this type the app has sent. */
    public synchronized int received(int type) {
        return counts.getOrDefault(type, 0);
    }

    /** The parameter writes received, each as [field][value bytes...]. */
    public synchronized List<byte[]> writes() {
        return new ArrayList<>(writes);
    }

    /** The chosen option of a selection field, or the status of a command field. */
    public synchronized int value(int field) {
        return table.get(field).value;
    }

    @Override
    public synchronized String toString() {
        StringBuilder s = new StringBuilder("frames received:");
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) s.append(String.format(" 0x%02X x%d", e.getKey(), e.getValue()));
        return s.append(", channels ").append(Arrays.toString(channels)).append(", writes ").append(writes.size()).toString();
    }

    public void sendLinkStatistics(int upRssi1, int upRssi2, int upLq, int upSnr, int antenna, int rfMode,
                                   int txPowerIndex, int downRssi, int downLq, int downSnr) {
        send(frame(LINK_STATISTICS, new byte[]{(byte) upRssi1, (byte) upRssi2, (byte) upLq, (byte) upSnr,
                (byte) antenna, (byte) rfMode, (byte) txPowerIndex, (byte) downRssi, (byte) downLq, (byte) downSnr}));
    }

    /** RC sync: the packet interval in 0.1 µs units (40000 = 250 Hz) and the phase offset. */
    public void sendPacketRate(int interval, int offset) {
        send(extended(REMOTE, ADDR_HANDSET, ByteBuffer.allocate(9).put((byte) SUBTYPE_TIMING).putInt(interval).putInt(offset).array()));
    }

    /** Voltage and current in 0.1 units, capacity in mAh (24 bits), remaining in percent. */
    public void sendBattery(int voltage, int current, int capacity, int remaining) {
        send(frame(BATTERY, ByteBuffer.allocate(8).putShort((short) voltage).putShort((short) current)
                .put((byte) (capacity >> 16)).put((byte) (capacity >> 8)).put((byte) capacity).put((byte) remaining).array()));
    }

    /** The values as sent: degrees × 1e7, ground speed, heading, altitude in metres + 1000, satellites. */
    public void sendGps(int latitude, int longitude, int groundSpeed, int heading, int altitude, int satellites) {
        send(frame(GPS, ByteBuffer.allocate(15).putInt(latitude).putInt(longitude).putShort((short) groundSpeed)
                .putShort((short) heading).putShort((short) altitude).put((byte) satellites).array()));
    }

    /** Angles in radians × 10000. */
    public void sendAttitude(int pitch, int roll, int yaw) {
        send(frame(ATTITUDE, ByteBuffer.allocate(6).putShort((short) pitch).putShort((short) roll).putShort((short) yaw).array()));
    }

    public void sendFlightMode(String mode) {
        send(frame(FLIGHT_MODE, (mode + "\0").getBytes(StandardCharsets.US_ASCII)));
    }

    /** Any bytes, such as junk or a frame with a broken CRC. */
    public void sendRaw(byte[] bytes) {
        send(bytes);
    }

    private void send(byte[] bytes) {
        synchronized (sendLock) {
            Shadows.shadowOf(connection).writeIncomingData(bytes);
            try {
                incomingPipe.flush();
            } catch (IOException ignored) {
            }
        }
    }

    /** A frame to the handset: [0xEA][length][type][payload][crc]. */
    public static byte[] frame(int type, byte[] payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = (byte) ADDR_HANDSET;
        f[1] = (byte) (payload.length + 2);
        f[2] = (byte) type;
        System.arraycopy(payload, 0, f, 3, payload.length);
        f[f.length - 1] = (byte) crc8(f, 2, f.length - 1);
        return f;
    }

    private static byte[] extended(int type, int dest, byte[] payload) {
        byte[] p = new byte[payload.length + 2];
        p[0] = (byte) dest;
        p[1] = (byte) ADDR_MODULE;
        System.arraycopy(payload, 0, p, 2, payload.length);
        return frame(type, p);
    }

    /** CRC-8 with polynomial 0xD5 over b[from..to). */
    public static int crc8(byte[] b, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc ^= b[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0xD5) & 0xFF : crc << 1 & 0xFF;
        }
        return crc;
    }
}
