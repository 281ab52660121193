package app.ui;

import java.util.List;

/**
 * Bundles a request type, target, payload and item list; expanded starts false.
 */
public final class RequestHolder {
    public final Object payload;
    public final List items;
    public final int type;
    public final Object target;
    public boolean expanded;

    public RequestHolder(int type, Object target, Object payload, List items){
        this.expanded = false;
        this.type = type;
        this.payload = payload;
        this.target = target;
        this.items = items;
    }
}
