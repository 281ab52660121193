package descriptors;

public class ClassDescriptorImpl extends ClassDescriptorBase {
}
