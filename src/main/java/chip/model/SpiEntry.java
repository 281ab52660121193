/*
 * Holds the SPI interface and its bulk endpoints; SpiConfigurator writes commands to outEndpoint
 * and reads replies from inEndpoint.
 */
package chip.model;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class SpiEntry {

    public UsbInterface iface;         // 接口对象
    public UsbEndpoint outEndpoint;    // 写通道的输出端点（Bulk）
    public UsbEndpoint inEndpoint;     // 读通道的输入端点（Bulk）

    /**
     * 检查输出端点和输入端点是否都已设置。
     */
    public final boolean isComplete() {
        return outEndpoint != null && inEndpoint != null;
    }

    @Override
    public final String toString() {
        // Both endpoints must be non-null here, which isComplete reports.
        return "SpiEntry{" +
                ", outEndpoint=" + outEndpoint.getEndpointNumber() +
                ", inEndpoint=" + inEndpoint.getEndpointNumber() +
                '}';
    }
}
