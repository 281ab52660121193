package descriptors;

public class ConstructorDescriptorBase extends ConstructorDescriptorImpl {
}
