package app.link;

import frame.Frame;
import app.util.FrameQueue;

/**
 * Kind 0 sends the frame and re-queues it every 100 ms. Kind 1 replaces any pending retry, sends,
 * and retries after 1000 ms.
 */
public final class DispatchCallback {
    public final int kind;
    public final ConnectionManager manager;

    public final void dispatch(Frame p) {
        switch (kind) {
            case 0:
                final ConnectionManager mgr = manager;
                mgr.driver.send(p);
                mgr.scheduler.enqueue(mgr.sendTask, p, 100L);
                break;
            default:
                final ConnectionManager mgr2 = manager;
                final FrameQueue q = mgr2.scheduler;
                // Removing the old retry first means only one retry is pending at a time.
                q.remove(mgr2.retryTask);
                mgr2.driver.send(p);
                q.enqueue(mgr2.retryTask, p, 1000L);
                break;
        }
    }

    public DispatchCallback(ConnectionManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }
}
