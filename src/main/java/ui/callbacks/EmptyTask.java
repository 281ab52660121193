/*
 * Runnable whose run method does nothing, usable as a no-op callback.
 */
package ui.callbacks;

public final class EmptyTask implements Runnable {
    @Override
    public final void run() {
    }
}
