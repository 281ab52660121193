/*
 * Holds one shared FrameQueue, built once at class load as NULL_CONSTANT.
 */
package app.usb.constants;

import app.util.FrameQueue;

public abstract class Constants {
    public static final FrameQueue NULL_CONSTANT = new FrameQueue("NULL", 3);
}
