package descriptors;

public class ClassDescriptorBase extends DescriptorBase {
}
