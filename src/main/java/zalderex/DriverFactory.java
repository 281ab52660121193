package zalderex;

import driver.BaudRateDriver;
import driver.Ch344GpioDriver;
import driver.Ch344LegacyGpioDriver;
import driver.Ch344QGpioDriver;
import driver.Ch34xGpioDriver;
import driver.Ch346cGpioDriver;
import driver.Ch9101GpioDriver;
import driver.ChipGpioDriver;
import driver.ExtendedGpioDriver;
import driver.GpioDriver;
import driver.GpioUartDriver;
import driver.MappedGpioDriver;
import driver.PlainGpioDriver;
import driver.SimpleUartDriver;
import driver.StubGpioDriver;
import cn.zenmerel.uartlib.chip.type.ChipType;

public class DriverFactory {

    /**
     * Maps a chip type to its GPIO driver and creates a fresh instance on every call. Returns null
     * for any type not listed, including a null chipType. CH347TF and CH339W share a port layout
     * in PortConfigFactory but get different drivers here. CH9101U and CH9101H are accepted here
     * even though ChipDetector never produces them.
     */
    public static GpioDriver createDriver(ChipType chipType) {
        if ((chipType == ChipType.CHIP_CH342F) || (chipType == ChipType.CHIP_CH342GJ) || (chipType == ChipType.CHIP_CH342K)) {
            return new GpioUartDriver();
        } else if (chipType == ChipType.CHIP_CH343J || chipType == ChipType.CHIP_CH343G_AUTOBAUD ||
                chipType == ChipType.CHIP_CH343GP || chipType == ChipType.CHIP_CH343K) {
            return new ExtendedGpioDriver();
        } else if (chipType == ChipType.CHIP_CH344L || chipType == ChipType.CHIP_CH344Q) {
            return new Ch34xGpioDriver();
        } else if (chipType == ChipType.CHIP_CH347TF) {
            return new Ch9101GpioDriver();
        } else if ((chipType == ChipType.CHIP_CH9101U) || (chipType == ChipType.CHIP_CH9101H) ||
                (chipType == ChipType.CHIP_CH9101UH) || (chipType == ChipType.CHIP_CH9101RY) ||
                (chipType == ChipType.CHIP_CH9101N)) {
            return new Ch344LegacyGpioDriver();
        } else if (chipType == ChipType.CHIP_CH9102F || chipType == ChipType.CHIP_CH9102X) {
            return new Ch344GpioDriver();
        } else if (chipType == ChipType.CHIP_CH9103M) {
            return new Ch344QGpioDriver();
        } else if (chipType == ChipType.CHIP_CH9104L) {
            return new MappedGpioDriver();
        } else if (chipType == ChipType.CHIP_CH341) {
            return new BaudRateDriver();
        } else if (chipType == ChipType.CHIP_CH9143) {
            return new StubGpioDriver();
        } else if (chipType == ChipType.CHIP_CH339W) {
            return new SimpleUartDriver();
        } else if (chipType == ChipType.CHIP_CH9111L_MODE0 || chipType == ChipType.CHIP_CH9111L_MODE1) {
            return new PlainGpioDriver();
        } else if (chipType == ChipType.CHIP_CH9114L || chipType == ChipType.CHIP_CH9114F ||
                chipType == ChipType.CHIP_CH9114W) {
            return new ChipGpioDriver();
        } else if (chipType == ChipType.CHIP_CH346C_M0 || chipType == ChipType.CHIP_CH346C_M1 ||
                chipType == ChipType.CHIP_CH346C_M2) {
            return new Ch346cGpioDriver();
        } else {
            return null;
        }
    }
}
