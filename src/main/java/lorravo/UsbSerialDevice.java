/*
 * Holds the shared state of one opened USB serial device: its connection, chip config,
 * per-interface read buffers and wait locks, bulk writers, and the loops that read and dispatch
 * data. Bulk data that arrives with no data listener set lands in readBuffers through deliverData.
 * close stops the writers, read loop, dispatcher and replenisher by clearing their flags, then
 * waits 500 ms and discards undispatched packets. It then closes pooled requests and the
 * connection and removes the device from the HandleCache and ChipDetector caches. close relies on
 * readLoop, readDispatcher, requestReplenisher and connection having been set.
 */
package lorravo;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

import driver.AbstractChannelState;
import app.util.FrameQueue;
import model.ChipEntity;
import app.cache.HandleCache;
import zalderex.ChipDetector;

public final class UsbSerialDevice {
    public UsbDeviceConnection connection;
    public final UsbDevice device;
    public ChipEntity portConfig;
    public final UsbManager usbManager;
    public boolean opened = false;
    /**
     * Read buffers keyed by interface index; deliverData drops data for any index that has no
     * buffer.
     */
    public final HashMap readBuffers;
    /**
     * Optional per-interface monitors; when one is present, deliverData writes under it and wakes
     * its waiters.
     */
    public final HashMap readLocks;
    public final HashMap bulkWriters;
    public final RequestPool requestPool;
    /**
     * Fair lock that serializes deliverData writes across all interfaces.
     */
    public final ReentrantLock bufferLock = new ReentrantLock(true);
    public final ReceiveQueue receiveQueue;
    public ThreadPoolExecutor executor;
    public BulkReadLoop readLoop;
    public ReadDispatcher readDispatcher;
    public RequestReplenisher requestReplenisher;
    public FrameQueue dataListener;

    // 通道协议处理器
    public AbstractChannelState protocolHandler = null;

    public final PortEventListener lineStatusListener = new PortEventListener(this);

    public final PortEventListener eventListener = new PortEventListener(this);

    public UsbSerialDevice(UsbManager usbManager, UsbDevice usbDevice) {
        this.device = usbDevice;
        this.usbManager = usbManager;
        this.readBuffers = new HashMap();
        this.readLocks = new HashMap();
        this.bulkWriters = new HashMap();
        this.requestPool = new RequestPool();
        this.receiveQueue = new ReceiveQueue();
    }

    /**
     * 将收到的数据写入该接口的阻塞读缓冲区；缓冲区写满后从头覆盖。
     * 若该接口有等待对象，则在其上唤醒等待读取的线程。
     */
    public static void deliverData(UsbSerialDevice serialPort, int interfaceIndex, byte[] data, int len) {
        ByteBuffer buffer = (ByteBuffer) serialPort.readBuffers.get(interfaceIndex);
        if (buffer != null) {
            try {
                serialPort.bufferLock.lock();
                Object lock = serialPort.readLocks.get(interfaceIndex);
                if (lock != null) {
                    synchronized(lock) {
                        if (buffer.remaining() == 0) {
                            buffer.clear();
                        }
                        // Example: capacity 8, position 6 and len 5 leave 2 bytes of room, so 2
                        // bytes are written and 3 are dropped; the next call finds no room and
                        // clears the buffer first.
                        buffer.put(data, 0, buffer.remaining() < len ? buffer.remaining() : len);
                        lock.notifyAll();
                    }
                } else {
                    if (buffer.remaining() == 0) {
                        buffer.clear();
                    }
                    if (buffer.remaining() >= len) {
                        buffer.put(data, 0, len);
                    } else {
                        buffer.put(data, 0, buffer.remaining());
                    }
                }
            } finally {
                serialPort.bufferLock.unlock();
            }
        }
    }

    public final void close() {
        // 停止并清空所有批量写线程
        for (BulkWriteLoop writer : (Collection<BulkWriteLoop>) this.bulkWriters.values()) {
            if (writer != null) {
                writer.running = false;
                writer.writeQueue.clear();
            }
        }
        this.bulkWriters.clear();
        // 停止读取循环
        if (this.readLoop.requests != null) {
            this.readLoop.requests.clear();
        }
        // The flags are cleared before the pause; 500 ms is longer than each loop's 100 ms maximum
        // backoff sleep.
        this.readLoop.ready = false;
        // 停止分发线程和请求补充线程
        this.readDispatcher.running = false;
        this.requestReplenisher.running = false;
        android.os.SystemClock.sleep(500);
        // 清空未分发的数据包，关闭池中的请求
        this.receiveQueue.queue.clear();
        ArrayBlockingQueue queue = this.requestPool.requestQueue;
        // Closes every request left in the pool; once the pool is empty, the connection is closed
        // and the device leaves both caches.
        while(true) {
            UsbRequest usbRequest = (UsbRequest)queue.poll();
            if (usbRequest == null) {
                queue.clear();
                this.connection.close();
                this.opened = false;
                ConcurrentHashMap openDevices = HandleCache.entries;
                if (this.device != null) {
                    openDevices.remove(this.device);
                }
                ChipDetector.deviceChipCache.remove(this.device);
                return;
            }
            usbRequest.close();
        }
    }
}
