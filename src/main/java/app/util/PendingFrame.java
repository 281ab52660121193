/*
 * Holds one queued frame, its callback and its due time in milliseconds.
 */
package app.util;

import app.link.DispatchCallback;
import frame.Frame;

public class PendingFrame {
    public long timestamp;
    public DispatchCallback callback;
    public Frame frame;
}
