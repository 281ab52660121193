package app.kotlin.reflect;

import java.util.List;

public interface Annotated {
    List getAnnotations();
}
