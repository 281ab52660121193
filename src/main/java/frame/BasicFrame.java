/*
 * Wraps a frame with only the header split Frame performs.
 */
package frame;

public final class BasicFrame extends Frame {
    public BasicFrame(byte[] inputBytes) {
        super(inputBytes);
    }
}
