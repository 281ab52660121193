package driver;

import java.util.HashMap;

/**
 * Keeps one ChannelEntry per port index in entryMap.
 */
public abstract class AbstractChannelState {
    public final HashMap entryMap = new HashMap<>();

    /**
     * Puts the existing entry back under the same key, so the map's contents stay unchanged.
     */
    public final void touchReadErrorEntry(int nPort) {
        if (entryMap.containsKey(nPort)) {
            ChannelEntry entry = (ChannelEntry) entryMap.get(nPort);
            if (entry != null) {
                entryMap.put(nPort, entry);
            }
        }
    }

    public final void touchWriteErrorEntry(int nPort) {
        if (entryMap.containsKey(nPort)) {
            ChannelEntry entry = (ChannelEntry) entryMap.get(nPort);
            if (entry != null) {
                entryMap.put(nPort, entry);
            }
        }
    }

    public final void touchOverflowEntry(int nPort) {
        if (entryMap.containsKey(nPort)) {
            ChannelEntry entry = (ChannelEntry) entryMap.get(nPort);
            if (entry != null) {
                entryMap.put(nPort, entry);
            }
        }
    }

    /**
     * Keys run from 0 to nCount minus 1; zero or negative counts add nothing, and existing keys
     * are replaced.
     */
    public final void createEntries(int nCount) {
        if (nCount <= 0) return;
        for (int i = 0; i < nCount; i++) {
            ChannelEntry entry = new ChannelEntry();
            entryMap.put(i, entry);
        }
    }
}
