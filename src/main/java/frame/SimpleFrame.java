/*
 * Wraps a frame with only the header split Frame performs.
 */
package frame;

public final class SimpleFrame extends Frame {
    public SimpleFrame(byte[] inputBytes) {
        super(inputBytes);
    }
}
