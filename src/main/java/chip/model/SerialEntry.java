/*
 * Holds the USB interfaces and endpoints of one serial channel: bulk outEndpoint and inEndpoint
 * for data, plus an interrupt interface and its endpoint. UsbDispatchThread matches each queued
 * packet to an entry by comparing endpoint numbers with outEndpoint or inEndpoint.
 */
package chip.model;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public final class SerialEntry {

    public UsbInterface primaryInterface;
    public UsbInterface intInterface;    // 中断接口对象
    public UsbEndpoint outEndpoint;    // 写通道的输出端点（Bulk）
    public UsbEndpoint inEndpoint;     // 读通道的输入端点（Bulk）
    public UsbEndpoint intEndpoint;      // 中断接口的端点对象

    @Override
    public final String toString() {
        // A missing interrupt interface or endpoint prints as "null" instead of a number.
        String intInterfaceIdStr = (intInterface != null)
                ? String.valueOf(intInterface.getId())
                : "null";

        String intEndpointNumStr = (intEndpoint != null)
                ? String.valueOf(intEndpoint.getEndpointNumber())
                : "null";

        return "SerialEntry{" +
                "serialId=0" +
                ",intUsbInterface id: "+ intInterfaceIdStr+
                ", outEndpoint=" + outEndpoint .getEndpointNumber()+
                ", inEndpoint=" + inEndpoint.getEndpointNumber() +
                ", intEndpoint=" + intEndpointNumStr +
                '}';
    }
}
