package stats;

/**
 * Declares no members; instances hold no state.
 */
public class BulkStats {
}
