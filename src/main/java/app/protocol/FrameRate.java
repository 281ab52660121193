/*
 * Maps rate codes 0, 1 and 3 to named rates, and find looks a rate up through IntMatcher mode 0.
 */
package app.protocol;

import java.util.Arrays;

public enum FrameRate {
    fps4(0),
    fps50(1),
    fps150(3);

    private final byte val;

    FrameRate(int val) {
        this.val = (byte) val;
    }
    public byte val() {
        return val;
    }
    /**
     * Code 2, or any other unlisted value, gives null.
     */
    public static FrameRate find(int val) {
        return (FrameRate) Arrays.stream(FrameRate.values())
                .filter(new IntMatcher(val,0))
                .findFirst()
                .orElse(null);
    }
}
