package app.usb.channel;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public final class ThreadPoolRejectionHandler implements RejectedExecutionHandler {
    public final int mode;

    public ThreadPoolRejectionHandler(int mode) {
        this.mode = mode;
    }

    @Override
    public final void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        // Nothing happens, whatever the mode, so a rejected task is dropped without any error.
    }

    private final void discard(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
    }

    private final void ignore(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
    }
}
