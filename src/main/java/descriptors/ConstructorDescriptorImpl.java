package descriptors;

public class ConstructorDescriptorImpl extends FunctionDescriptorImpl {
}
