/*
 * Holds one public mutable byte that any holder of the instance can overwrite.
 */
package app.usb.flags;

public final class ByteHolder {
    public byte value;
}
