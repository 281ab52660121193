/*
 * Holds sixteen int channel values, each zero at construction, printed as an array.
 */
package frame;

import java.util.Arrays;

public class ChannelData {
    public final int[] channels = new int[16];

    public ChannelData() {
        Arrays.fill(this.channels, 0);
    }

    @Override
    public final String toString() {
        return Arrays.toString(this.channels);
    }
}
