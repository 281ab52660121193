/*
 * Wraps a ConnectionManager so callbacks and the parser can reach it.
 */
package app.link;

public final class ManagerHolder {
    public final ConnectionManager manager;

    public ManagerHolder(ConnectionManager manager) {
        this.manager = manager;
    }
}
