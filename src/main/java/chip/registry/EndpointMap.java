package chip.registry;

public class EndpointMap {
}
