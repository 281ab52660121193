package app.usb.context;

public final class NoOpElement implements ContextElement {
}
