package app.kotlin.reflect;

import java.util.List;
import java.util.Map;

public interface Callable extends Annotated {
    Object call(Object... objArr);

    Object callBy(Map map);

    List getParameters();

    TypeReference getReturnType();

    List getTypeParameters();

    Visibility getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();

    boolean isSuspend();
}
