/*
 * Scheduler task bound to a ConnectionManager, with kind choosing the behaviour. Kind 0 (sendTask)
 * sends the frame and then enqueues itself again with delay 100. Any other kind (retryTask) asks
 * the scheduler to remove retryTask, sends the frame, and enqueues itself with delay 1000.
 */
package app.link;

import frame.Frame;
import app.util.FrameQueue;

public final class DispatchCallback {
    public final int kind;
    public final ConnectionManager manager;

    public final void dispatch(Frame frame) {
        switch (kind) {
            case 0:
                final ConnectionManager mgr = manager;
                mgr.driver.send(frame);
                mgr.scheduler.enqueue(mgr.sendTask, frame, 100L);
                break;
            default:
                final ConnectionManager connectionManager = manager;
                final FrameQueue scheduler = connectionManager.scheduler;
                scheduler.remove(connectionManager.retryTask);
                connectionManager.driver.send(frame);
                scheduler.enqueue(connectionManager.retryTask, frame, 1000L);
                break;
        }
    }

    public DispatchCallback(ConnectionManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }
}
