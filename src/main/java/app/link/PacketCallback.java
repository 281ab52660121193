/*
 * Receives parsed frames; send registers it and sets its manager.
 */
package app.link;

import frame.Frame;
import table.ParamTable;

public abstract class PacketCallback {
    public ParamTable settings;

    public ManagerHolder manager;

    public abstract void onPacket(Frame frame);
}
