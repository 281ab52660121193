package descriptors;

public class PropertyDescriptorImpl extends PropertyDescriptorBase {
}
