/*
 * Configures one serial port of a multi-port USB-UART chip through vendor control transfers.
 * setSerialParams checks the port index, then derives a two-byte divisor pair from the baud rate:
 * a direct formula serves the listed chips at 358400 baud or more, and a prescaler table serves
 * every other case. For some chips it calls queryClockStatus, which reads the PLL frequency; on a
 * -2 result it sends two extra requests and checks again. It then packs stop, parity and data bits
 * into a line-control byte and sends that with the divisors. Last, it writes the flow-control bits
 * through SerialLineControl and records them in SerialStateStore.
 */
package usb.serial;

import static cn.zenmerel.uartlib.chip.type.ChipType.CHIP_CH339W;
import static cn.zenmerel.uartlib.chip.type.ChipType.CHIP_CH344L;
import static cn.zenmerel.uartlib.chip.type.ChipType.CHIP_CH344Q;
import static cn.zenmerel.uartlib.chip.type.ChipType.CHIP_CH347TF;
import static cn.zenmerel.uartlib.chip.type.ChipType.CHIP_CH9104L;
import static cn.zenmerel.uartlib.chip.type.ChipType.CHIP_CH9111L_MODE0;
import static cn.zenmerel.uartlib.chip.type.ChipType.CHIP_CH9111L_MODE1;
import static cn.zenmerel.uartlib.chip.type.ChipType.CHIP_CH9114F;
import static cn.zenmerel.uartlib.chip.type.ChipType.CHIP_CH9114L;
import static cn.zenmerel.uartlib.chip.type.ChipType.CHIP_CH9114W;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import usb.state.SerialLineControl;

import usb.state.SerialStateStore;

import model.ChipEntity;

import app.error.DeviceNotConnectedException;

/**
 * 串口通用配置项
 *
 */
public class SerialConfigurator {

    /**
     * 查询时钟状态
     * @param connection UsbDeviceConnection
     * @param baudRate   波特率
     * @return 0，正常；-1，读取失败；-2，当前时钟无法整除该波特率
     */
    public static int queryClockStatus(UsbDeviceConnection connection, int baudRate) {
        // Holds the vendor reply: bytes 0–3 are read as the PLL frequency and byte 4 as the
        // system-clock status.
        byte[] recv = new byte[8];

        final int REQTYPE_DEVICE_TO_HOST = UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR;
        int ret = connection.controlTransfer(REQTYPE_DEVICE_TO_HOST, 0xC0, 0x01, 0, recv, recv.length, 2000);
        // Any positive length passes, so bytes the device did not send stay 0 in recv.
        if(ret<=0){
            return -1;
        }

        byte[] pllSettings = new byte[4];
        System.arraycopy(recv, 0, pllSettings, 0, 4);
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(pllSettings);
        ((Buffer) bb).flip();
        // Little-endian, so bytes 00 0E 27 07 read as 0x07270E00, which is 120000000.
        int pllSetting = bb.getInt();

        byte sysClockStatus = recv[4];

        // The -2 checks apply only when the status byte is 0 and the rate is above 1 Mbaud. Each
        // one tests whether the rate divides the PLL frequency divided by 8: with a 120 MHz PLL,
        // 3000000 divides 15000000 and gives 0, while 2000000 leaves 1000000 and gives -2.
        if (sysClockStatus == 0) {
            if (pllSetting == 120000000 && baudRate > 1000000 && 15000000 % baudRate > 0) {
                return -2;
            }
            if (pllSetting == 96000000 && baudRate > 1000000 && 12000000%baudRate > 0) {
                return -2;
            }
            if (pllSetting == 80000000 && baudRate > 1000000 && 10000000%baudRate > 0) {
                return -2;
            }
        }
        return 0;
    }

    /**
     * 设置串口参数
     *
     * @param connection  UsbDeviceConnection
     * @param serialId    串口id
     * @param baudRate    波特率
     * @param databit     数据位
     * @param stopbit     停止位
     * @param paritybit   奇偶校验位
     * @param mFlowCtrlOn 是否开启流控
     * @param entity      ChipEntity
     * @return true，成功；false，失败
     */
    public static boolean setSerialParams(UsbDeviceConnection connection, UsbDevice device, int serialId, int baudRate, int databit,
                                          int stopbit, int paritybit, boolean mFlowCtrlOn, ChipEntity entity) {
        // Only ports 0–3 that the chip has are accepted; the request mapping below covers just
        // these four.
        if (serialId < 0 || serialId >= entity.getSerialEntryCount()) {
            return false;
        }
        if (serialId >= 4) {
            return false;
        }
        String.format(Locale.getDefault(),
                "set serial %d :%d %d %d %d " + mFlowCtrlOn, serialId, baudRate, databit, stopbit,
                paritybit);

        //波特率及分频系数
        byte baudRateDiv = 0;
        byte clockDiv = 0;
        byte factor;
        byte sysClkDiv;
        byte serialIdx = (byte) serialId;

        // The listed chips at 358400 baud or more take their divisors straight from the rate;
        // every other case uses the prescaler table in the else branch.
        if ((entity.chipType == CHIP_CH339W ||
                entity.chipType == CHIP_CH347TF ||
                entity.chipType == CHIP_CH344L ||
                entity.chipType == CHIP_CH344Q ||
                entity.chipType == CHIP_CH9104L ||
                entity.chipType == CHIP_CH9114L ||
                entity.chipType == CHIP_CH9114F ||
                entity.chipType == CHIP_CH9114W ||
                entity.chipType == CHIP_CH9111L_MODE0 ||
                entity.chipType == CHIP_CH9111L_MODE1 ||
                entity.chipType == cn.zenmerel.uartlib.chip.type.ChipType.CHIP_CH346C_M0 ||
                entity.chipType == cn.zenmerel.uartlib.chip.type.ChipType.CHIP_CH346C_M1 ||
                entity.chipType == cn.zenmerel.uartlib.chip.type.ChipType.CHIP_CH346C_M2) && baudRate >= 358400) {
            if ((entity.chipType == CHIP_CH9114L ||
                    entity.chipType == CHIP_CH9114F ||
                    entity.chipType == CHIP_CH9114W ||
                    entity.chipType == CHIP_CH9111L_MODE0 ||
                    entity.chipType == CHIP_CH9111L_MODE1 ||
                    entity.chipType == cn.zenmerel.uartlib.chip.type.ChipType.CHIP_CH346C_M0 ||
                    entity.chipType == cn.zenmerel.uartlib.chip.type.ChipType.CHIP_CH346C_M1 ||
                    entity.chipType == cn.zenmerel.uartlib.chip.type.ChipType.CHIP_CH346C_M2) && baudRate > 13000000) {
                // For the chips in the inner list above 13 Mbaud, clockDiv is the rate rounded to
                // whole MHz minus 13, with baudRateDiv 0xFF: 16000000 gives 16500000 / 1000000 -
                // 13 = 3.
                clockDiv = (byte) ((baudRate + 500000) / 1000000 - 13);
                baudRateDiv = (byte) 0xFF;
            }
            else {
                // Otherwise rate/200 is split into a high byte, baudRateDiv, and a low byte,
                // clockDiv: 921600 gives 4608 = 0x1200, so 0x12 and 0x00.
                int divisor = baudRate / 200;
                baudRateDiv = (byte) (divisor >> 8);
                clockDiv = (byte) divisor;
            }
        } else {
            long clockFreq;
            // The listed rates use the 12 MHz clock with prescaler code 7. Other rates pick a band
            // whose lower bound is where that clock divided by the rate reaches 255; for example,
            // 6000000 / 23529 is about 255, and 9600 falls in the 750000 Hz band with code 2.
            switch (baudRate) {
                case 921600:
                case 256000:
                case 2400000:
                case 4000000:
                case 307200:
                case 6000000:
                    clockFreq = 12000000L;
                    sysClkDiv = 7;
                    break;
                default:
                    if (baudRate > 23529) {
                        clockFreq = 6000000L;
                        sysClkDiv = 3;
                    } else if (baudRate > 2941) {
                        clockFreq = 750000L;
                        sysClkDiv = 2;
                    } else if (baudRate > 367) {
                        clockFreq = 93750L;
                        sysClkDiv = 1;
                    } else {
                        clockFreq = 11719L;
                        sysClkDiv = 0;
                    }
                    break;
            }

            // The divisor is cut to a byte. A rate above the chosen clock gives 0 and is rejected,
            // and so is a divisor of 255.
            factor = (byte) (clockFreq / baudRate);
            if (factor == 0 || factor == (byte) 0xFF) {
                return false;
            }
            // 取 factor 与 factor + 1 中更接近目标波特率的分频
            long diffBaudRate = clockFreq / (factor & 0xFF) - baudRate;
            long averDiff = baudRate - clockFreq / ((factor & 0xFF) + 1);
            // Example at 115200 on the 6 MHz clock: factor 52 gives 115384 (184 over) and 53 gives
            // 113207 (1993 under), so 52 stays. clockDiv becomes 256 - 52 = 0xCC and baudRateDiv
            // becomes 3.
            if (diffBaudRate > averDiff) {
                factor = (byte) (factor + 1);
            }
            baudRateDiv = sysClkDiv;
            clockDiv = (byte) (256 - (factor & 0xFF));
        }

        if (entity.chipType == CHIP_CH9114L ||
                entity.chipType == CHIP_CH9114F ||
                entity.chipType == CHIP_CH9114W ||
                entity.chipType == CHIP_CH9111L_MODE0 ||
                entity.chipType == CHIP_CH9111L_MODE1 ||
                entity.chipType == cn.zenmerel.uartlib.chip.type.ChipType.CHIP_CH346C_M0 ||
                entity.chipType == cn.zenmerel.uartlib.chip.type.ChipType.CHIP_CH346C_M1 ||
                entity.chipType == cn.zenmerel.uartlib.chip.type.ChipType.CHIP_CH346C_M2) {
            // These chips must confirm that the PLL suits the rate. A -1 aborts, while -2 triggers
            // two vendor 0xC1 requests for this port followed by a re-check that must return 0.
            int retVal = queryClockStatus(connection, baudRate);
            if(retVal==-1){
                return false;
            }else if (retVal==-2){
                // wIndex carries the port in the high byte and the step in the low byte: port 1
                // gives 0x0102 here and 0x0101 below.
                int index = (serialId & 0xFF) << 8;
                index |= 2;
                //sysclk step2
                if (connection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 0xC1, index,
                        0, null, 0, 2000) < 0) {
                    return false;
                }

                index = (serialId & 0xFF) << 8;
                index |= 1;
                //sysclk step3
                if (connection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 0xC1, index,
                        0, null, 0, 2000) < 0) {
                    return false;
                }
                retVal = queryClockStatus(connection, baudRate);
                if((retVal == -1)||(retVal == -2)){
                    return false;
                }
            }
        }
        // In the line-control byte, bit 2 means two stop bits, and any other stopbit leaves one.
        // Parity codes sit in bits 3–5, bits 6–7 are always set, and the data-bit code goes in
        // bits 0–1.
        byte lcrTemp = 0x00;

        if (stopbit == 2) {
            //2停止位
            lcrTemp |= (1 << 2);
        }
        switch (paritybit) {
            case 1: //奇
                lcrTemp |= 0x08;
                break;
            case 2: //偶
                lcrTemp |= 0x18;
                break;
            // Parity values 3 and 4 set codes 0x28 and 0x38; any value outside 1–4 leaves parity
            // off.
            case 3:
                lcrTemp |= 0x28;
                break;
            case 4:
                lcrTemp |= 0x38;
                break;
            default: //无校验
                break;
        }

        int request;
        // Ports 0 and 1 map to requests 0xA1 and 0xA2, and ports 2 and 3 to 0xB1 and 0xB2.
        if (serialIdx <= 1) {
            request = 0xA1+serialIdx;
        }else if(serialIdx <= 3){
            request = 0xAF+serialIdx;
        }else{
            request = 0xA1;
        }
        switch (databit) {
            case 5: //5数据位
                lcrTemp |= 0xC0;
                break;
            case 6: //6数据位
                lcrTemp |= 0xC1;
                break;
            case 7: //7数据位
                lcrTemp |= 0xC2;
                break;
            default://8数据位,default
                // Any databit other than 5, 6 or 7 is treated as 8.
                lcrTemp |= 0xC3;
                break;
        }

        int retval;
        // For 8N1, lcrTemp is 0xC3, so value is 0xC38C; at 115200 the index is 0xCC03, with
        // clockDiv high and baudRateDiv low.
        int value = (short) (((lcrTemp & 0xFF) << 8) |
                (0x8C & 0xFF));
        int index = (short) ((
                ((clockDiv & 0xFF)) << 8) | (((baudRateDiv & 0xFF)))
        );
        retval = connection.controlTransfer(
                UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR
                , request,
                value
                , index, null, 0, 2000);
        if (retval < 0) {
            return false;
        }

        try{
            SerialStateStore serialStateStore = SerialStateStore.getInstance();

            // Modem and flow state must already be recorded for this device and port. If not, the
            // store throws and the method returns false, although the line settings were already
            // sent.
            byte modemVal = serialStateStore.getModemValue(device, serialId);
            boolean flowWasOn = serialStateStore.getFlowValue(device, serialId);

            // Turning flow control on sets bits 0x80 and 0x40. Turning it off clears 0x80, but
            // clears 0x40, the bit setRts drives, only if flow was on before; so an RTS level set
            // by hand survives while flow stays off.
            if (mFlowCtrlOn) {
                modemVal |= 0xC0;
            } else {
                modemVal &= (byte) 0x7f;
                if (flowWasOn) {
                    modemVal &= (byte) 0xbf;
                }
            }
            int ret_t = SerialLineControl.writeControlRegister(connection, serialId, modemVal);
            if (ret_t < 0) {
                return false;
            }
            // The store is updated only after the register write succeeds, so after a failed write
            // the cached bits still match what the chip last accepted.
            serialStateStore.setModemValue(device, serialId, modemVal);
            serialStateStore.setFlowValue(device, serialId, mFlowCtrlOn);
        }catch (DeviceNotConnectedException e){
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
