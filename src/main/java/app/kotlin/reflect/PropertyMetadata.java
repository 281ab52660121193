package app.kotlin.reflect;

public interface PropertyMetadata extends Callable {
    boolean isConst();

    boolean isLateinit();
}
