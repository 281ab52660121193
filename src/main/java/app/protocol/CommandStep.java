/*
 * Maps the one-byte command step codes 0 through 6 to named steps, with a lookup from a raw byte
 * and the equality test that EnumMatcher mode 0 uses.
 */
package app.protocol;

import java.util.Arrays;

public enum CommandStep {
    READY((byte) 0x00),    // 0
    START((byte) 0x01),    // 1
    PROGRESS((byte) 0x02), // 2
    CONFIRMATION_NEEDED((byte) 0x03), // 3
    CONFIRM((byte) 0x04),  // 4
    CANCEL((byte) 0x05),   // 5
    POLL((byte) 0x06);     // 6

    private final byte val;

    CommandStep(byte val) {
        this.val = val;
    }
    public byte getVal() {
        return val;
    }
    public static boolean matches(byte rawVal, CommandStep type) {
        return type.getVal() == rawVal;
    }
    /**
     * Returns null for a byte outside 0 to 6, such as 7.
     */
    public static CommandStep valueOf(byte val) {
        return (CommandStep) Arrays.stream(CommandStep.values())
                .filter(new EnumMatcher(val,0))
                .findAny()
                .orElse(null);
    }
}
