/*
 * Keeps asynchronous USB reads in flight and collects their results on its own thread. The
 * constructor creates and queues requests for each serial entry's input and interrupt endpoints,
 * then sets ready. run loops while ready: it wraps each non-empty completed buffer in a DataPacket
 * on the ReceiveQueue and returns every completed request to the RequestPool to be queued again.
 * Setting ready to false ends run after its current wait.
 */
package lorravo;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import cn.zenmerel.uartlib.chip.type.ChipType;
import model.SerialEntry;

public final class BulkReadLoop implements Runnable {
    public volatile boolean ready = false;
    public final UsbDeviceConnection connection;
    public final ReceiveQueue receiveQueue;
    public final RequestPool requestPool;
    /**
     * Holds one UsbEndpoint per request to create rather than the requests themselves, so an
     * endpoint appears once for each request it gets.
     */
    public final ArrayList requests;
    public final int requestCount;
    public final boolean isCh343Family;

    public BulkReadLoop(ChipType chipType, UsbDeviceConnection connection, ReceiveQueue receiveQueue, RequestPool requestPool, ArrayList serialEntries) {
        this.connection = connection;
        this.receiveQueue = receiveQueue;
        this.requestPool = requestPool;
        this.requests = new ArrayList();
        // 每个非中断端点排队的请求数
        this.requestCount = 160;

        // 这些芯片的请求缓冲区取一个最大包长，其余芯片取四倍
        this.isCh343Family = chipType == ChipType.CHIP_CH343G_AUTOBAUD
                || chipType == ChipType.CHIP_CH343GP
                || chipType == ChipType.CHIP_CH343K
                || chipType == ChipType.CHIP_CH343J
                || chipType == ChipType.CHIP_CH341;

        ArrayList endpoints = new ArrayList();
        for (SerialEntry entry : (ArrayList<SerialEntry>) serialEntries) {
            endpoints.add(entry.inEndpoint);
            endpoints.add(entry.interruptEndpoint);
        }

        // 为端点预填充请求队列：中断端点只排一个，其余端点各排 requestCount 个
        for (int i = 0; i < requestCount; ++i) {
            for (UsbEndpoint endpoint : (ArrayList<UsbEndpoint>) endpoints) {
                // Example: one entry with a bulk input and an interrupt endpoint gives input and
                // interrupt on i = 0, then input alone on i = 1 to 159, so 161 entries in all.
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_INT || i == 0) {
                    requests.add(endpoint);
                }
            }
        }

        for (UsbEndpoint usbEndpoint : (ArrayList<UsbEndpoint>) requests) {
            UsbRequest usbRequest = new UsbRequest();
            int bufferSize;
            // Example: a 64-byte max packet gives 64-byte buffers for these chips and 256-byte
            // buffers for the rest.
            if (this.isCh343Family) {
                bufferSize = usbEndpoint.getMaxPacketSize();
            } else {
                bufferSize = 4 * usbEndpoint.getMaxPacketSize();
            }
            // 初始化最多尝试 5 次，成功后才排队
            for (int k = 0; k < 5; ++k) {
                if (usbRequest.initialize(this.connection, usbEndpoint)) {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
                    // The buffer rides on the request as client data, so run can read it back on
                    // completion and RequestReplenisher can copy its capacity.
                    usbRequest.setClientData(byteBuffer);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        UsbRequestUtil.queueBuffer(usbRequest, byteBuffer);
                    } else {
                        usbRequest.queue(byteBuffer, bufferSize);
                    }
                    break;
                }
            }
        }

        this.ready = true;
    }

    @Override
    public final void run() {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        // 连续超时次数，用于线性退避休眠
        int idleCount = 0;

        while (ready) {
            try {

                UsbRequest usbRequest = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                        ? UsbRequestUtil.awaitRequest(connection)
                        //noinspection deprecation
                        : connection.requestWait();
                // 反复循环直到 requestWait() 返回一个请求
                if (usbRequest != null) {
                    // 客户端数据即该请求的读缓冲区
                    ByteBuffer byteBuffer = (ByteBuffer) usbRequest.getClientData();
                    if (byteBuffer != null) {
                        // The completed transfer's byte count is taken from the buffer position; a
                        // zero-length completion makes no packet, but its request still returns to
                        // the pool.
                        int position = byteBuffer.position();
                        if (position > 0) {
                            byteBuffer.array();
                            try {
                                // The packet shares the buffer's backing array rather than copying
                                // it; put blocks while the 10000-slot queue is full, and an
                                // interrupt there drops this packet.
                                receiveQueue.queue.put(new DataPacket(usbRequest.getEndpoint(), byteBuffer.array(), position));
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    // 交回请求池重新排队
                    try {
                        requestPool.requestQueue.put(usbRequest);
                    } catch (InterruptedException e) {
                    }
                    idleCount = 0;
                }
            } catch (TimeoutException e) {
                // 超时内没有完成的请求：线性退避，每次多等 10ms，最长 100ms
                idleCount++;
                // Only the API 26+ wait throws TimeoutException, so below that version this
                // backoff is not reached and a null result just loops again. Example: the third
                // timeout in a row sleeps 30 ms.
                android.os.SystemClock.sleep(Math.min(idleCount * 10, 100));
            }
        }
    }
}
