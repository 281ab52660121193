/*
 * Completes the other half of the read cycle. It takes requests that BulkReadLoop returned to the
 * RequestPool, gives each a fresh buffer of the old capacity, and queues it again on its endpoint.
 * A fresh buffer is needed because the old one's array may still be referenced by a DataPacket
 * awaiting dispatch.
 */
package lorravo;

import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

/**
 * 请求补充器：将 RequestPool 中的请求取出并重新入队，形成闭环以保证持续读取。
 * <p>
 * Android 8.0 及以上的排队调用放在 UsbRequestUtil 中。
 */
public final class RequestReplenisher implements Runnable {
    public volatile boolean running;

    public RequestPool pool;

    /**
     * 连续取不到请求的次数，用于线性退避休眠（最长 100ms）。
     */
    public int idleCount = 0;

    @Override
    public final void run() {
        java.lang.Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

        while (running) {
            UsbRequest request = (UsbRequest) pool.requestQueue.poll();
            if (request == null) {
                idleCount++;
                android.os.SystemClock.sleep(Math.min(idleCount * 10, 100));
                continue;
            }
            idleCount = 0;

            // 为回收的请求换上同容量的新缓冲区
            ByteBuffer oldBuf = (ByteBuffer) request.getClientData();
            int cap = oldBuf.capacity();
            // The capacity is copied, so each request keeps the size BulkReadLoop chose: one or
            // four max packets.
            ByteBuffer newBuf = ByteBuffer.allocate(cap);
            request.setClientData(newBuf);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                UsbRequestUtil.queueBuffer(request, newBuf);
            } else {
                //noinspection deprecation
                request.queue(newBuf, newBuf.capacity());
            }
            // 每轮之间短暂休眠
            try {
                Thread.sleep(0, 50000); // 50微秒延迟
            } catch (InterruptedException e) {
                // 忽略中断
            }
        }

    }

}
