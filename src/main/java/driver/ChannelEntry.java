package driver;

/**
 * Per-port entry kept in AbstractChannelState.entryMap.
 */
public class ChannelEntry {
}
