package cn.zenmerel.uartlib.chip.type;

/**
 * UART chip models. The order is fixed: GpioController.getChipIndex maps ordinal() to its pinMaps
 * slot (CH342F slot 0, CH9101UH..CH9104L slots 10..15, CH9143..CH346C_M2 slots 17..25), and each
 * GPIO count fits the routes of that slot. A chip with no GPIO pins does not support GPIO.
 */
public enum ChipType {
    CHIP_CH341(0),
    CHIP_CH342F(12),
    CHIP_CH342GJ(0),
    CHIP_CH342K(0),
    CHIP_CH343GP(0),
    CHIP_CH343G_AUTOBAUD(0),
    CHIP_CH343J(0),
    CHIP_CH343K(0),
    CHIP_CH344L(12),
    CHIP_CH344Q(16),
    CHIP_CH347TF(8),
    CHIP_CH9101U(0),
    CHIP_CH9101H(0),
    CHIP_CH9101N(0),
    CHIP_CH9101UH(6),
    CHIP_CH9101RY(4),
    CHIP_CH9102F(5),
    CHIP_CH9102X(6),
    CHIP_CH9103M(12),
    CHIP_CH9104L(24),
    CHIP_CH339W(0),
    CHIP_CH9143(0),
    CHIP_CH9111L_MODE0(14),
    CHIP_CH9111L_MODE1(7),
    CHIP_CH9114L(24),
    CHIP_CH9114W(24),
    // pin positions 3 and 4 of each group of six are refused (Ch9114GpioDriver)
    CHIP_CH9114F(16),
    // only GPIO 6 and 7 (Ch346cGpioDriver)
    CHIP_CH346C_M0(2),
    CHIP_CH346C_M1(8),
    CHIP_CH346C_M2(12);

    /**
     * Derived in the constructor, so a count of zero always means no GPIO.
     */
    public final boolean supportGPIO;
    /**
     * Package-private; callers outside the package use getGpioCount.
     */
    final int gpioCount;

    ChipType(int gpioCount) {
        this.gpioCount = gpioCount;
        this.supportGPIO = gpioCount > 0;
    }

    public int getGpioCount() {
        return gpioCount;
    }

    /** The model name, e.g. "CH341". */
    public String getDescription() {
        // Every constant must start with CHIP_, or the description keeps part of the prefix.
        return name().substring("CHIP_".length());
    }
}
