/*
 * Sends CH347-family commands through BulkTransfer: each method writes a four-byte command on the
 * OUT endpoint, then reads a reply of known length on the IN endpoint, so a failed or short read
 * counts as failure.
 */
package cn.zenmerel.ch347lib.chip;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import app.usb.chip.BulkTransfer;

public class ChipModeCommands {
    /**
     * Writes 0xE1 0x01 0x00 and then the mode byte, and reuses the same buffer for the reply.
     * Success needs the write to succeed, exactly four bytes back and a zero fourth reply byte.
     */
    public static boolean setWorkMode(ChipType chipType, UsbDeviceConnection connection, UsbEndpoint outEndPoint, UsbEndpoint inEndPoint, int workModel) {
        byte[] buff = new byte[512];
        buff[0] = (byte) 0xe1;
        buff[1] = 0x01;
        buff[2] = 0x00;
        buff[3] = (byte) workModel;
        boolean ret = BulkTransfer.writeBulk(chipType, connection, outEndPoint, buff, 4);
        if (!ret) {
            return ret;
        }
        int len = BulkTransfer.readBulk(chipType, connection, inEndPoint, buff, 4);
        if (len < 0 || len != 4 || buff[3] != 0) {
            return false;
        }
        return true;
    }

    /**
     * The reply size depends on type; for example, type 1 reads 29 bytes and returns the 26 after
     * the header. A type outside 0 to 4 returns null after the command has already been written,
     * with no read.
     */
    public static byte[] readChipInfo(ChipType chipType, UsbDeviceConnection connection, UsbEndpoint out, UsbEndpoint in, byte type) {
        byte[] outBuf = new byte[4];
        outBuf[0] = (byte) 0xCA;
        outBuf[1] = 0x01;
        outBuf[2] = 0x00;
        outBuf[3] = type;
        boolean ret = BulkTransfer.writeBulk(chipType, connection, out, outBuf, outBuf.length);
        if (!ret) {
            return null;
        }
        byte[] inBuf;
        switch (type) {
            // 以下size包括 3 字节的头部, 返回时去掉
            case 0:
                inBuf = new byte[7];
                break;
            case 1:
                inBuf = new byte[29];
                break;
            case 2:
                inBuf = new byte[9];
                break;
            case 3:
            case 4:
                inBuf = new byte[11];
                break;
            default:
                return null;

        }
        int len = BulkTransfer.readBulk(chipType, connection, in, inBuf, inBuf.length);
        if (len < 0 || len != inBuf.length) {
            return null;
        }

        // The returned array is always three bytes shorter than the read, e.g. 4 bytes for type 0.
        byte[] inData = new byte[inBuf.length - 3];
        System.arraycopy(inBuf, 3, inData, 0, inData.length);
        return inData;
    }
}
