/*
 * Singleton holding the RC sender thread and its controls: running keeps RcSenderThread looping,
 * paused skips sends, and lastTick stores the last tick in nanoseconds. stop clears running, drops
 * the timer's activity, and interrupts and forgets the thread.
 */
package app.link;

import app.util.LatencyStats;

public final class LinkManager {
    public static LinkManager instance;
    public final LatencyStats timer;
    public volatile boolean running;
    public boolean paused;
    public RcSenderThread thread;
    public long lastTick;

    public LinkManager() {
        this.running = false;
        this.paused = false;
        this.timer = new LatencyStats();
        this.lastTick = 0;
    }

    public static LinkManager getInstance() {
        synchronized (LinkManager.class) {
            if (instance == null) instance = new LinkManager();
        }
        return instance;
    }

    public final void stop() {
        running = false;
        timer.activity = null;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }
}
