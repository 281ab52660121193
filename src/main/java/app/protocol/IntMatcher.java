/*
 * Stream predicate that compares an int code with an enum constant's byte code: mode 0 matches
 * FrameRate, and any other mode matches PowerLevel.
 */
package app.protocol;

import java.util.function.Predicate;

// mode selects which enum the int value is compared against
public final class IntMatcher implements Predicate {
    public final int mode;
    public final int value;
    public IntMatcher(int value, int mode) {
        this.mode = mode;
        this.value = value;
    }
    public final boolean test(Object item) {
        switch (this.mode) {
            case 0:
                byte rate = ((FrameRate) item).val();
                // The byte widens to int, so a value outside -128 to 127 never matches.
                return rate == this.value;
            default:
                byte power = ((PowerLevel) item).val();
                return power == this.value;
        }
    }
}
