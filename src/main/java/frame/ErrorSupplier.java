/*
 * Builds the exception thrown when a frame header byte matches no enum constant. Kind 0 gives the
 * frame-type exception, and any other kind gives the device-address exception. Frame.getType and
 * the toString methods pass it to orElseThrow.
 */
package frame;

import com.talberex.qgbftoy.crsf.exception.InvalidDevAddressException;
import com.talberex.qgbftoy.crsf.exception.InvalidFrameTypeException;

import java.util.function.Supplier;

public final class ErrorSupplier implements Supplier<RuntimeException> {
    public final int kind;

    @Override
    public final RuntimeException get() {
        switch(this.kind) {
            case 0:
                return new InvalidFrameTypeException();
            default:
                return new InvalidDevAddressException();
        }
    }

    public ErrorSupplier(int kind) {
        this.kind = kind;
    }
}
