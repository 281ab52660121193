/*
 * Stream predicate that compares a stored byte with an enum constant's code; the mode picks the
 * enum: 0 CommandStep, 1 ParameterType, 2 DeviceAddress, and any other value FrameType.
 */
package app.protocol;

import java.util.function.Predicate;

// mode selects which enum the byte value is compared against
public final class EnumMatcher implements Predicate {
    public final int mode;
    public final byte value;
    public EnumMatcher(byte value, int mode) {
        this.mode = mode;
        this.value = value;
    }
    /**
     * The item must be a constant of the enum the mode names, or the cast throws
     * ClassCastException.
     */
    public final boolean test(Object item) {
        switch (this.mode) {
            case 0:
                CommandStep step = (CommandStep) item;
                return CommandStep.matches(this.value, step);
            case 1:
                ParameterType type = (ParameterType) item;
                return ParameterType.matches(this.value, type);
            case 2:
                DeviceAddress address = (DeviceAddress) item;
                return address.val() == this.value;
            default:
                FrameType frameType = (FrameType) item;
                return frameType.val() == this.value;
        }
    }
}
