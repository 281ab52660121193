/*
 * Shared static queues that any thread can reach. RcSenderThread takes 26-byte frames from rcPool
 * and returns them for reuse. It also returns ChannelData objects to packetPool. It caps each of
 * these two queues at 200 entries.
 */
package app.link;

import java.util.concurrent.ConcurrentLinkedQueue;

public class BufferPool {
    public static final byte[] offsetTable = {0, 0, 8, 0, 16, 0, 24, 0, 32, 0, 40, 0, 48, 0, 56, 0, 0, 0};
    public static final ConcurrentLinkedQueue packetPool = new ConcurrentLinkedQueue<>();
    public static final ConcurrentLinkedQueue readQueue = new ConcurrentLinkedQueue<>();
    public static final ConcurrentLinkedQueue writeQueue = new ConcurrentLinkedQueue<>();
    public static final ConcurrentLinkedQueue rcPool = new ConcurrentLinkedQueue<>();
}
