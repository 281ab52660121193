package app.kotlin.reflect;

public interface FunctionDescriptorBase extends FunctionDescriptor {
}
