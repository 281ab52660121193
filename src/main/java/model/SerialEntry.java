/*
 * Describes one serial channel by its id, its bulk and serial USB interfaces and its in, out and
 * interrupt endpoints.
 */
package model;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public final class SerialEntry {

    public final int serialId;
    public UsbInterface bulkInterface;
    public  UsbInterface serialInterface;
    public UsbEndpoint inEndpoint, outEndpoint, interruptEndpoint;

    public SerialEntry(int id) {
        this.serialId = id;
    }

    /**
     * True when all three endpoints are set; the interfaces are not checked.
     */
    public final boolean isComplete(){
        return outEndpoint != null && inEndpoint != null && interruptEndpoint != null;
    }

    @Override
    public final String toString(){
        return "SerialEntry{" +
                "serialId=" + serialId +
                ",bulkUsbInterface id: "+bulkInterface.getId()+
                ", outEndpoint="+outEndpoint.getEndpointNumber()+
                ", inEndpoint="+inEndpoint.getEndpointNumber()+
                '}';
    }
}
