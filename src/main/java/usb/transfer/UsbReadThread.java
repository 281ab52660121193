/*
 * Polls one bulk endpoint in a loop and, for each transfer that does not fail, puts a UsbPacket
 * naming that endpoint onto the shared TransferQueue for UsbDispatchThread. Setting running to
 * false stops the loop after its current pass.
 */
package usb.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

public final class UsbReadThread implements Runnable {
    public final UsbEndpoint endpoint;
    public final UsbDeviceConnection connection;
    public final boolean fastPoll;
    public volatile boolean running = false;
    public final int packetSize;

    public UsbReadThread(UsbDeviceConnection connection, UsbEndpoint endpoint, boolean fastPoll) {
        this.endpoint = endpoint;
        this.connection = connection;
        this.fastPoll = fastPoll;
        packetSize = endpoint.getMaxPacketSize();
        // The loop runs as soon as run is called; no separate start step is needed.
        running = true;
    }

    @Override
    public final void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        while (running) {
            byte[] data = new byte[packetSize];
            // Each pass uses a fresh buffer of the endpoint's maximum packet size, and the call
            // waits up to 200 ms.
            final int read = connection.bulkTransfer(endpoint, data, packetSize, 200);

            // On a negative result, fastPoll picks a 100 µs back-off, otherwise 100 ms.
            if (read < 0) {
                try {
                    if (fastPoll) {
                        Thread.sleep(0, 100000);
                    } else {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException ignored) {
                }
            } else {
                try {
                    final UsbPacket packet = new UsbPacket();
                    packet.endpoint = endpoint;
                    // put blocks while the queue holds 2000 packets; a zero-length read is still
                    // queued.
                    TransferQueue.queue.put(packet);

                } catch (InterruptedException ignored) {
                }
            }
        }
    }
}
