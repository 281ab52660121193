package descriptors;

public class FunctionDescriptorImpl extends ClassDescriptorImpl {
}
