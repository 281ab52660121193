package frame;

import androidx.emoji2.text.flatbuffer.Utf8Old;

import com.talberex.qgbftoy.crsf.exception.InvalidDevAddressException;
import com.talberex.qgbftoy.crsf.exception.InvalidFrameTypeException;

import java.util.function.Supplier;

import org.jsoup.nodes.Entities;

/**
 * Builds the exception thrown when a frame lookup finds no enum constant; kind selects which one.
 */
public final class ErrorSupplier implements Supplier {
    public final int kind;

    @Override
    public final Object get() {
        switch(this.kind) {
            case 0:
                // Kind 0 pairs with FrameMatcher kind 0, used by Frame.getType.
                return new InvalidFrameTypeException();
            case 1:
                // Kind 1 pairs with FrameMatcher kind 1, used by the toString methods.
                return new InvalidDevAddressException();
            case 2:
                return Utf8Old.a();
            default:
                return Entities.a();
        }
    }

    public ErrorSupplier(int kind) {
        this.kind = kind;
    }
}
