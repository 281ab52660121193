package app.kotlin.reflect;

public interface PropertyDescriptor extends PropertyMetadata, invokers.Invokable {
    Object getDelegate();

    PropertyGetter getGetter();
}
