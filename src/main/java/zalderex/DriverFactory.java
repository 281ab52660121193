/*
 * Maps a detected ChipType to a newly built driver, creating a fresh instance on every call so
 * callers never share driver state. CH341 and CH339W get UART driver classes through the
 * GpioDriver return type, and each other listed type gets a GPIO driver. A type with no branch
 * gives null.
 */
package zalderex;

import driver.Ch339UartDriver;
import driver.Ch341UartDriver;
import driver.Ch342GpioDriver;
import driver.Ch343GpioDriver;
import driver.Ch344GpioDriver;
import driver.Ch346cGpioDriver;
import driver.Ch347GpioDriver;
import driver.Ch9101GpioDriver;
import driver.Ch9102GpioDriver;
import driver.Ch9103GpioDriver;
import driver.Ch9104GpioDriver;
import driver.Ch9111GpioDriver;
import driver.Ch9114GpioDriver;
import driver.Ch9143GpioDriver;
import driver.GpioDriver;
import cn.zenmerel.uartlib.chip.type.ChipType;

public class DriverFactory {

    /**
     * Every type that ChipDetector.detectChip assigns from its own checks has a branch here. Any
     * other type, such as one supplied through ProductCache, gives null, so callers must check the
     * result.
     */
    public static GpioDriver createDriver(ChipType chipType) {
        if ((chipType == ChipType.CHIP_CH342F) || (chipType == ChipType.CHIP_CH342GJ) || (chipType == ChipType.CHIP_CH342K)) {
            return new Ch342GpioDriver();
        } else if (chipType == ChipType.CHIP_CH343J || chipType == ChipType.CHIP_CH343G_AUTOBAUD ||
                chipType == ChipType.CHIP_CH343GP || chipType == ChipType.CHIP_CH343K) {
            return new Ch343GpioDriver();
        } else if (chipType == ChipType.CHIP_CH344L || chipType == ChipType.CHIP_CH344Q) {
            return new Ch344GpioDriver();
        } else if (chipType == ChipType.CHIP_CH347TF) {
            return new Ch347GpioDriver();
        } else if ((chipType == ChipType.CHIP_CH9101U) || (chipType == ChipType.CHIP_CH9101H) ||
                (chipType == ChipType.CHIP_CH9101UH) || (chipType == ChipType.CHIP_CH9101RY) ||
                (chipType == ChipType.CHIP_CH9101N)) {
            return new Ch9101GpioDriver();
        } else if (chipType == ChipType.CHIP_CH9102F || chipType == ChipType.CHIP_CH9102X) {
            return new Ch9102GpioDriver();
        } else if (chipType == ChipType.CHIP_CH9103M) {
            return new Ch9103GpioDriver();
        } else if (chipType == ChipType.CHIP_CH9104L) {
            return new Ch9104GpioDriver();
        } else if (chipType == ChipType.CHIP_CH341) {
            return new Ch341UartDriver();
        } else if (chipType == ChipType.CHIP_CH9143) {
            return new Ch9143GpioDriver();
        } else if (chipType == ChipType.CHIP_CH339W) {
            return new Ch339UartDriver();
        } else if (chipType == ChipType.CHIP_CH9111L_MODE0 || chipType == ChipType.CHIP_CH9111L_MODE1) {
            return new Ch9111GpioDriver();
        } else if (chipType == ChipType.CHIP_CH9114L || chipType == ChipType.CHIP_CH9114F ||
                chipType == ChipType.CHIP_CH9114W) {
            return new Ch9114GpioDriver();
        } else if (chipType == ChipType.CHIP_CH346C_M0 || chipType == ChipType.CHIP_CH346C_M1 ||
                chipType == ChipType.CHIP_CH346C_M2) {
            return new Ch346cGpioDriver();
        } else {
            // Also reached for a null argument, because every test compares references with ==, so
            // no exception is thrown.
            return null;
        }
    }
}
