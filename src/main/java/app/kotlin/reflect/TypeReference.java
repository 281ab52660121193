package app.kotlin.reflect;

public interface TypeReference extends Annotated {
}
