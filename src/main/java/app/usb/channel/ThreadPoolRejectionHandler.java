package app.usb.channel;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public final class ThreadPoolRejectionHandler implements RejectedExecutionHandler {
    public final int priority;

    public ThreadPoolRejectionHandler(int i) {
        this.priority = i;
    }

    @Override
    public final void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        // The priority is read but nothing else happens, so a rejected task is dropped without any
        // error.
        int i = this.priority;
    }

    private final void discard(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
    }

    private final void ignore(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
    }
}
