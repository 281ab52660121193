/*
 * Predicate with three modes: 0 matches a PendingFrame whose callback equals the stored one, 1
 * tests a jsoup node against the stored class, and any other mode adds an Element to the stored
 * HashSet.
 */
package app.util;

import java.util.HashSet;
import java.util.function.Predicate;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

import app.link.DispatchCallback;

public final class NodeFilter implements Predicate {

    public final int mode;
    public final Object value;
    public NodeFilter(Object value, int mode) {
        this.mode = mode;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public final boolean test(Object item) {
        switch (this.mode) {
            case 0:
                PendingFrame pendingFrame = (PendingFrame) item;
                DispatchCallback callback = pendingFrame.callback;
                return (callback != null && callback.equals((DispatchCallback) this.value));
            case 1:
                return ((Class)this.value).isInstance((Node) item);
            default:
                // add returns false for an element already in the set, so each element passes only
                // the first time.
                return ((HashSet)this.value).add((Element) item);
        }
    }
}
