package app.kotlin.reflect;

public interface PropertyGetter extends FunctionDescriptorBase, invokers.Invokable {
}
