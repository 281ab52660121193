/*
 * Consumer loop that drains the shared TransferQueue at maximum thread priority. For each packet
 * it looks up, in the session's chip entity, the SerialEntry whose endpoint number matches the
 * packet's endpoint and direction.
 */
package usb.transfer;

import app.usb.channel.UsbChannelManager;
import app.util.FrameQueue;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import chip.model.ChipEntity;
import chip.model.SerialEntry;

public class UsbDispatchThread implements Runnable {
    public FrameQueue session;
    /**
     * Starts false, so running must be set true before run or the loop exits at once.
     */
    public volatile boolean running = false;

    @Override
    public final void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        while (running) {
            UsbPacket packet = TransferQueue.queue.poll();
            if (packet == null) {
                try {
                    // Empty queue: back off 10 µs, since poll does not block.
                    Thread.sleep(0, 10000);
                } catch (InterruptedException ignored) {
                }
            } else {
                FrameQueue session = this.session;
                // Packets polled while session is null are discarded.
                if (session != null) {
                    UsbChannelManager channel = (UsbChannelManager) session.queue;

                    ChipEntity chipInfo = channel.chipEntity;
                    UsbEndpoint endpoint = packet.endpoint;
                    int endAddr = endpoint.getEndpointNumber();
                    int direction = endpoint.getDirection();
                    // 从芯片信息中查找与该端点匹配的串口信息
                    for (SerialEntry serInfo : chipInfo.serialEntries) {
                        if ((direction == UsbConstants.USB_DIR_OUT) && endAddr == (serInfo.outEndpoint.getEndpointNumber())
                                ||
                                (direction == UsbConstants.USB_DIR_IN) && (endAddr == serInfo.inEndpoint.getEndpointNumber())) {
                            break;
                        }
                    }
                }
            }
        }
    }
}
