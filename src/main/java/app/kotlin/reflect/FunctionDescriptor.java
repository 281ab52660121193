package app.kotlin.reflect;

public interface FunctionDescriptor extends Callable, functions.FunctionBase {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    @Override
    boolean isSuspend();
}
