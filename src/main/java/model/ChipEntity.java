/*
 * Holds a USB device, its chip type and its list of serial entries, and derives counts and sizes
 * from that list.
 */
package model;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.uartlib.chip.type.ChipType;

import java.util.ArrayList;

public class ChipEntity {
    public UsbDevice device;
    public ChipType chipType;
    // Serial entries
    public ArrayList<SerialEntry> serialEntries;

    /**
     * Returns 0 for an empty list; it needs serialEntries to be non-null and every entry to have
     * an inEndpoint.
     */
    public final int getMaxBulkPacketSize(){
        int packetSize = 0;
        // largest max packet size over all bulk-in endpoints
        for (int i = 0; i < serialEntries.size(); i++) {
            packetSize = Math.max(packetSize,serialEntries.get(i).inEndpoint.getMaxPacketSize());
        }

        return packetSize;
    }

    public final int getSerialEntryCount(){
        // A null list counts as 0 entries.
        return null == serialEntries ? 0 : serialEntries.size();
    }

    @Override
    public final String toString(){
        return "ChipEntity{" +
                "chipType=" + chipType +
                ", serialEntries=" + serialEntries +
                '}';
    }
}
