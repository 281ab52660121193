package app.kotlin.reflect;

public interface Member extends PermissionException, Annotated {
}
