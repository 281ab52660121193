package lorravo;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.concurrent.LinkedBlockingQueue;

public final class BulkWriteLoop implements Runnable {
    public volatile boolean running = false;
    /**
     * Holds up to 1000 pending writes; a write is sent again from its first unsent byte until all
     * of it is out.
     */
    public final LinkedBlockingQueue writeQueue = new LinkedBlockingQueue(1000); // 写数据队列
    public int idleCount = 0;
    public final UsbDeviceConnection connection;
    public final UsbEndpoint endpoint;


    public BulkWriteLoop(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
        this.running = true;
    }

    @Override
    public final void run() {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

        int writeLatency = 1500;// msec
        byte[] data = null;
        boolean pollNext = true;

        // running is set in the constructor and cleared by close.
        while (this.running) {
            if (pollNext) {
                data = (byte[]) writeQueue.poll();
            }

            if (data == null) {
                idleCount++;
                android.os.SystemClock.sleep(Math.min(idleCount * 10, 100));
                continue;
            }
            // The current array is kept until a transfer sends all of it, so failed writes are
            // retried with the same data.
            pollNext = false;
            idleCount = 0;
            int length = data.length;
            // 在写入线程中使用 bulkTransfer，阻塞直到发送完成或超时
            int transferred = connection.bulkTransfer(endpoint, data, length, writeLatency);
            try {
                Thread.sleep(0, 50000); // 50微秒延迟
            } catch (InterruptedException e) {
                // 忽略中断
            }

            // 传输失败时保留当前数据，下一轮重发
            // A partial send keeps only the unsent tail for the next round.
            if (transferred > 0 && transferred < length) {
                data = java.util.Arrays.copyOfRange(data, transferred, length);
                transferred = 0;
            }
            pollNext = transferred > 0;

        }

    }
}
