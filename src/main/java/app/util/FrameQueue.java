/*
 * Schedules frames for dispatch. enqueue wraps a frame, its callback and a due time in a
 * PendingFrame and offers it to a bounded queue, and remove drops every pending frame for one
 * callback. The no-argument constructor builds a 100-slot queue and starts a TaskThread on this
 * instance in mode 1.
 */
package app.util;

import app.link.BufferPool;
import app.link.DispatchCallback;
import app.link.TaskThread;
import frame.Frame;

import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;

public final class FrameQueue {
    public static FrameQueue instance;
    public final int mode;
    /**
     * In mode 0 this is an ArrayBlockingQueue of PendingFrame; in mode 3 toString reads it as a
     * String.
     */
    public final Object queue;
    public FrameQueue(Object value, int mode) {
        this.mode = mode;
        this.queue = value;
    }
    public void enqueue(DispatchCallback callback, Frame frame, long delay) {
        // Reuses a holder from BufferPool.readQueue and allocates a new one only when that poll
        // gives null.
        PendingFrame pendingFrame = (PendingFrame) BufferPool.readQueue.poll();
        if (pendingFrame == null)
            pendingFrame = new PendingFrame();
        pendingFrame.timestamp = System.currentTimeMillis() + delay;
        pendingFrame.callback = callback;
        pendingFrame.frame = frame;
        ArrayBlockingQueue queue = ((ArrayBlockingQueue)this.queue);
        // offer does not block: with 100 frames waiting it returns false and the frame is not
        // queued, and the error log also fires above 10 waiting frames.
        boolean added = queue.offer(pendingFrame);
        if(!added || queue.size() > 10)
            Log.e("g","警告！队列太长，不应该发生！！！");
    }

    /**
     * Removes every queued frame whose callback equals the given one, not only the first.
     */
    public synchronized void remove(DispatchCallback callback) {
        ((ArrayBlockingQueue)this.queue).removeIf(
                new NodeFilter(callback,0));
    }
    /**
     * Mode 3 expects queue to be a String and prints it in angle brackets.
     */
    public String toString() {
        switch (this.mode) {
            case 3:
                StringBuilder builder = new StringBuilder();
                builder.append("<");
                builder.append((String)this.queue);
                builder.append(">");
                return builder.toString();
            default:
                return super.toString();
        }
    }

    public FrameQueue() {
        super();
        this.mode = 0;
        this.queue = new ArrayBlockingQueue(100);
        new TaskThread(this,1).start();
    }
}
