/*
 * Exchanges raw command packets with the chip over the bulk endpoints in spiEntry, so chip,
 * connection and spiEntry must be set before either method runs. configureSpiMode packs a mode
 * byte into a 13-byte packet and reports whether the write succeeded. getHwStreamCfg sends a
 * 4-byte request, reads a fixed 29-byte reply and decodes it field by field into an
 * HwStreamConfig, throwing Ch347Exception on a failed write or a reply of the wrong length.
 */
package chip.spi;

import chip.model.ChipEntity;
import chip.model.SpiEntry;

import android.hardware.usb.UsbDeviceConnection;

import app.usb.chip.BulkTransfer;
import app.usb.config.HwStreamConfig;
import app.usb.config.HwStreamParams;
import app.usb.exception.Ch347Exception;
import app.usb.util.ByteReader;

import cn.zenmerel.ch347lib.chip.ChipType;

public class SpiConfigurator {

    public ChipType chip;

    public SpiEntry spiEntry;

    public UsbDeviceConnection connection;
    public ChipEntity chipEntity;

    /**
     * 发送SPI模式配置
     *
     * @param mode mode 模式
     * @return 是否发送成功
     */
    public final boolean configureSpiMode(byte mode) {
        byte[] txb = new byte[512];
        txb[0] = (byte) 0xC1;

        // Byte 3 ends with 0x80 set, 0x40 copied from mode bit 0 and 0x20 cleared; its other bits
        // stay zero from allocation.
        txb[3] = (byte) (txb[3] | (byte) 0x80);

        // 由 mode 的第 0 位决定 0x40 位
        if ((mode & 0x0001) == 0)
            txb[3] = (byte) (txb[3] & (byte) 0xBF);
        else
            txb[3] = (byte) (txb[3] | (byte) 0x40);

        txb[3] = (byte) (txb[3] & (byte) 0xDF);

        txb[4] = 0;
        txb[5] = 0;
        txb[6] = 0;
        txb[7] = 0;

        // Byte 8 follows the same pattern with 0x80 cleared; because mode is a byte, sign
        // extension sets bit 8 exactly when mode is negative, so mode 0x81 gives txb[3] = 0xC0 and
        // txb[8] = 0x40, while 0x01 gives 0xC0 and 0x00.
        txb[8] = (byte) (txb[8] & (byte) 0x7F);

        // 由 mode 的第 8 位决定 0x40 位
        if ((mode & 0x0100) == 0)
            txb[8] = (byte) (txb[8] & (byte) 0xBF);
        else
            txb[8] = (byte) (txb[8] | (byte) 0x40);

        txb[8] = (byte) (txb[8] & (byte) 0xDF);

        txb[9] = 0;
        txb[10] = 0;
        txb[11] = 0;
        txb[12] = 0;

        // 数据长度 10（小端），即 3 字节报文头之后的字节数
        txb[1] = (byte) 0x0A;
        txb[2] = 0x00;

        //通过USB端点发送配置数据
        return BulkTransfer.writeBulk(chip, connection, spiEntry.outEndpoint, txb, 13);
    }

    /**
     * 读取硬件流配置
     *
     * @return {@link HwStreamConfig }
     * @throws Ch347Exception 发送或接收失败
     */
    public final HwStreamConfig getHwStreamCfg() throws Ch347Exception {
        // 定义缓冲区用于发送请求
        byte[] buf = new byte[4];
        // 读取缓冲区
        byte[] readBytes;

        // 步骤1: 向设备发送请求
        buf[0] = (byte) 0xCA;
        buf[1] = (byte) 0x01;
        buf[2] = (byte) 0x00;
        buf[3] = (byte) 0x01;

        // A failed write throws before any read is attempted.
        if (!BulkTransfer.writeBulk(chip, connection, spiEntry.outEndpoint, buf, 4)) {
            throw new Ch347Exception("CH347SPI getHwStreamCfg bulk out fail#1");
        }

        // 步骤2: 准备缓冲区以接收响应
        int CONFIG_SIZE = 29;
        buf = new byte[CONFIG_SIZE];
        int nLen = BulkTransfer.readBulk(chip, connection, spiEntry.inEndpoint, buf, buf.length);

        // 步骤3: 校验接收数据的完整性
        int PREFIX_SIZE = 3;
        // Any count other than exactly 29, including a negative error result, throws, so a short
        // reply is never parsed.
        if (nLen < 0 || nLen != CONFIG_SIZE) {
            throw new Ch347Exception("CH347SPI getHwStreamCfg bulk in fail#1");
        }

        // 步骤4: 解析接收到的数据
        readBytes = new byte[CONFIG_SIZE - PREFIX_SIZE]; // 剩余数据部分
        // Drops the 3-byte prefix, leaving 26 payload bytes at offsets 0 to 25.
        System.arraycopy(buf, 3, readBytes, 0, readBytes.length);

        // 步骤5: 创建并返回 HwStreamConfig 对象
        HwStreamConfig streamCfg = new HwStreamConfig();
        // 填充 streamCfg 的字段
        int offset = 0;

        HwStreamParams headerSettings = streamCfg.header;

        // Nine words of two bytes each fill field0 to field8 from offsets 0 to 17.
        headerSettings.field0 = ByteReader.readWord(readBytes, offset);
        offset += 2;
        headerSettings.field1 = ByteReader.readWord(readBytes, offset);
        offset += 2;
        headerSettings.field2 = ByteReader.readWord(readBytes, offset);
        offset += 2;
        headerSettings.field3 = ByteReader.readWord(readBytes, offset);
        offset += 2;
        headerSettings.field4 = ByteReader.readWord(readBytes, offset);
        offset += 2;
        headerSettings.field5 = ByteReader.readWord(readBytes, offset);
        offset += 2;
        headerSettings.field6 = ByteReader.readWord(readBytes, offset);
        offset += 2;
        headerSettings.field7 = ByteReader.readWord(readBytes, offset);

        offset += 2;
        headerSettings.field8 = ByteReader.readWord(readBytes, offset);

        offset += 2;
        // size sits at offset 18, version at 20 and mode at 21, leaving offset 22.
        streamCfg.size = ByteReader.readWord(readBytes, offset);
        offset += 2;

        streamCfg.version = readBytes[offset++];
        streamCfg.mode = readBytes[offset++];

        byte[] rawSpiInfo = new byte[4];
        // The last four bytes, offsets 22 to 25, become data, which uses up the 26-byte payload
        // exactly.
        System.arraycopy(readBytes, offset, rawSpiInfo, 0, rawSpiInfo.length);
        streamCfg.data = rawSpiInfo;

        return streamCfg;
    }


}
