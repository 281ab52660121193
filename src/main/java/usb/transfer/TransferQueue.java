/*
 * Shared, bounded, fair queue of up to 2000 packets between reader and dispatch threads.
 */
package usb.transfer;

import java.util.concurrent.ArrayBlockingQueue;

public class TransferQueue {
    public static final ArrayBlockingQueue<UsbPacket> queue = new ArrayBlockingQueue<>(2000, true);
}
