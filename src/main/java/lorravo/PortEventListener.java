/*
 * Event callbacks bound to one UsbSerialDevice; ReadDispatcher reads the port field to reach that
 * device's chip config, protocol handler and data listener when it dispatches a packet.
 */
package lorravo;

import java.util.Locale;

public final class PortEventListener {


    /**
     * Set once in the constructor; UsbSerialDevice creates two of these listeners, each passing
     * itself, so both point back to the same device.
     */
    public final UsbSerialDevice port;

    public PortEventListener(UsbSerialDevice usbSerialPort) {
        this.port = usbSerialPort;
    }

    public void onReadError(int serialNumber) {
    }


    public void onWriteError(int serialNumber) {
    }

    /**
     * 溢出错误
     */
    public void onOverflow(int serialNumber) {
    }


    /**
     * 调制解调器状态变化
     * @param serialNumber 设备串口号
     * @param isDCDRaised 数据载波检测（DCD）
     * @param isDSRRaised 数据设备就绪（DSR）
     * @param isCTSRaised 清除发送（CTS）
     * @param isRINGRaised 振铃指示（RI）
     */
    public void onModemStatus(int serialNumber, boolean isDCDRaised, boolean isDSRRaised, boolean isCTSRaised, boolean isRINGRaised) {
        String.format(Locale.getDefault(),
                "serialNumber: %d ---" +
                        "isDCDRaised: %b," +
                        "isDSRRaised: %b," +
                        "isCTSRaised %b," +
                        "isRINGRaised: %b",
                serialNumber, isDCDRaised, isDSRRaised, isCTSRaised, isRINGRaised);


    }

}
