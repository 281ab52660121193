/*
 * Background thread that, once every intervalMs milliseconds, reads channel data from the driver,
 * packs 16 channels into a 26-byte RC channels frame and sends it with sendNow. Timing comes from
 * comparing System.nanoTime with LinkManager.lastTick in a loop that does not sleep, and the loop
 * ends only when LinkManager.running turns false. Channel objects and frames go back to BufferPool
 * queues for reuse.
 */
package app.link;

import frame.ChannelData;
import frame.SimpleFrame;
import app.protocol.DeviceAddress;
import app.protocol.FrameType;
import app.util.Crc8;
import app.util.LatencyStats;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class RcSenderThread extends Thread {
    public final long intervalMs;
    public final LinkManager manager;

    public RcSenderThread(LinkManager manager, long intervalMs) {
        this.manager = manager;
        this.intervalMs = intervalMs;
    }

    @Override
    public final void run() {
        // Thread.run does nothing here because no Runnable was passed to the constructor.
        super.run();
        final LinkManager mgr = manager;
        final LatencyStats timer = mgr.timer;
        while (mgr.running) {
            final long nowTime = System.nanoTime();
            final long delta = nowTime - mgr.lastTick;
            // lastTick advances before the pause and state check, so skipped ticks are never sent
            // late; with intervalMs 4, a tick fires once delta exceeds 4,000,000 ns.
            if (delta > intervalMs * 1000000L) {
                mgr.lastTick = nowTime;
                if (mgr.paused || ConnectionManager.getInstance().state != 1) continue;
                try {
                    timer.frameStartNanos = System.nanoTime();
                    ChannelData ch = null;
                    UsbDriver drv = ConnectionManager.getInstance().driver;
                    if (drv != null) ch = drv.read();
                    if (ch != null) {
                        SimpleFrame msg = (SimpleFrame) BufferPool.rcPool.poll();
                        if (msg == null) msg = new SimpleFrame(ByteBuffer.allocate(26).array());
                        int dest = DeviceAddress.Flight_controller.val();
                        int[] values = ch.channels;
                        int bitBuffer = 0;
                        int bitCount = 0;
                        int widx = 3;
                        byte[] raw = msg.raw;
                        // A pooled frame still holds the previous frame's bytes, so it is cleared
                        // before refilling.
                        Arrays.fill(raw, (byte) 0);
                        raw[0] = (byte) dest;
                        // Length 24 counts the type byte, 22 packed bytes and the crc, so the
                        // frame spans 24 + 2 = 26 bytes.
                        raw[1] = (byte) (1 + 1 + 22);
                        raw[2] = FrameType.RC_Channels_Packed_Payload.val();
                        // pack 16 channels of 11 bits each, least significant bit first
                        for (int i = 0; i < 16; i++) {
                            // values needs at least 16 entries. 16 × 11 = 176 bits fill raw[3..24]
                            // exactly, and bitBuffer never exceeds 18 bits. Example: two channels
                            // of 992 (0x3E0) write 0xE0 to raw[3], leaving 0x3 in 3 bits, then
                            // write 0x03 to raw[4], leaving 0x1F in 6 bits.
                            int val = values[i] & 0x7FF;
                            bitBuffer |= val << bitCount;
                            bitCount += 11;
                            while (bitCount >= 8) {
                                raw[widx] = (byte) (bitBuffer & 0xFF);
                                bitBuffer >>= 8;
                                bitCount -= 8;
                                widx++;
                            }
                        }
                        if (bitCount > 0) raw[widx] = (byte) (bitBuffer & 0xFF);
                        // The checksum fills raw[25]; Crc8.crc8 gets the count 23 (26 - 3).
                        raw[25] = (byte) Crc8.crc8(raw, raw.length - 3);
                        ConnectionManager.getInstance().driver.sendNow(msg);
                        // Both objects are returned after sending, and each pool is capped at 200
                        // entries so bursts cannot grow them without limit.
                        if (BufferPool.packetPool.size() < 200) BufferPool.packetPool.offer(ch);
                        if (BufferPool.rcPool.size() < 200) BufferPool.rcPool.offer(msg);
                    }
                    // report runs on every tick, even when no channel data was read.
                    timer.report();
                } catch (Exception e) {
                    // Any exception is printed and the loop keeps running.
                    e.printStackTrace();
                }
            }
        }
    }
}
