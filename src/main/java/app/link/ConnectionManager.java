/*
 * Process-wide singleton that holds the active UsbDriver, the PacketCallback listeners that
 * FrameParser notifies, a prebuilt heartbeat frame, and two DispatchCallback tasks bound to the
 * shared FrameQueue. send writes a frame straight to the driver, or hands it to the scheduler
 * through sendTask when a callback is given and queued is true. driver must be set before any
 * send. state gates RcSenderThread, which sends only while state equals 1.
 */
package app.link;

import frame.BasicFrame;
import frame.Frame;
import app.protocol.DeviceAddress;
import app.protocol.FrameType;
import app.util.Crc8;
import app.util.FrameQueue;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionManager {
    public static ConnectionManager instance;
    public final ConcurrentHashMap.KeySetView listeners = ConcurrentHashMap.newKeySet();
    public final DispatchCallback retryTask;
    public final BasicFrame heartbeat;
    public final FrameQueue scheduler;
    public final DispatchCallback sendTask;
    public UsbDriver driver;
    public int state;

    public ConnectionManager() {
        // The FrameQueue singleton is created under its class lock, so every manager uses the same
        // scheduler.
        synchronized (FrameQueue.class) {
            if (FrameQueue.instance == null) FrameQueue.instance = new FrameQueue();
        }
        scheduler = FrameQueue.instance;
        sendTask = new DispatchCallback(this, 0);
        retryTask = new DispatchCallback(this, 1);
        // Heartbeat layout: flight controller address, length 4, Heartbeat type, the address again
        // as a big-endian short, then the Crc8 byte; 4 + 2 = 6 bytes in all.
        byte[] heartBytes = new byte[6];
        ByteBuffer bb = ByteBuffer.wrap(heartBytes);
        bb.put(DeviceAddress.Flight_controller.val());
        bb.put((byte) 4);
        bb.put(FrameType.Heartbeat.val());
        bb.putShort(DeviceAddress.Flight_controller.val());
        bb.put((byte) Crc8.crc8(heartBytes, heartBytes.length - 3));
        heartbeat = new BasicFrame(heartBytes);
    }

    public static ConnectionManager getInstance() {
        synchronized (ConnectionManager.class) {
            if (instance == null) instance = new ConnectionManager();
        }
        return instance;
    }

    public final void send(Frame frame, boolean queued, PacketCallback cb) {
        // A callback is registered in listeners, so FrameParser passes it every parsed frame. With
        // queued true, the send goes through sendTask; without a callback, the frame is always
        // written at once.
        if (cb != null) {
            cb.manager = new ManagerHolder(this);
            listeners.add(cb);
            if (queued) scheduler.enqueue(sendTask, frame, 0);
            else driver.send(frame);
        } else {
            driver.send(frame);
        }
    }
}
