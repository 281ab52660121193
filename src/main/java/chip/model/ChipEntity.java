package chip.model;

import app.usb.config.ConfigWrapper;
import app.usb.config.HwStreamConfig;
import chipstate.ChipState;

import cn.zenmerel.ch347lib.chip.ChipType;

import java.util.ArrayList;

/**
 * Holds the config wrapper, the chip type and the serial and SPI interface entries.
 */
public class ChipEntity {

    // 配置包装类
    public final ConfigWrapper cfg = new ConfigWrapper();

    public ChipType chipType;


    /**
     * Starts as null until assigned, and iterating it in that state throws.
     */
    public ArrayList<SerialEntry> serialEntries;
    public SpiEntry spiEntry; // usb:spi 接口信息

    public ChipEntity() {
        // 创建后即丢弃，结果不被保存
        new HwStreamConfig();
        new ChipState();
    }

    @Override
    public final String toString() {
        return "ChipEntity{" +
                "chipType=" + chipType +
                ", speEntries=" + spiEntry +
                '}';
    }

}
