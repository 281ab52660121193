/*
 * Maps power codes 0 to 8 to output levels, and find looks a level up through IntMatcher mode 1.
 */
package app.protocol;

import java.util.Arrays;

public enum PowerLevel {
    mW0 (0),
    mW10(1),
    mW25(2),
    mW100(3),
    mW500(4),
    mW1000(5),
    mW2000(6),
    /**
     * Codes are not ordered by power: 7 is 250 mW and 8 is 50 mW, and 9 finds null.
     */
    mW250(7),
    mW50(8);

    private final byte val;

    PowerLevel(int val) {
        this.val = (byte) val;
    }
    public byte val() {
        return val;
    }
    public static PowerLevel find(int val) {
        return (PowerLevel) Arrays.stream(PowerLevel.values())
                .filter(new IntMatcher(val,1))
                .findFirst()
                .orElse(null);
    }
}
