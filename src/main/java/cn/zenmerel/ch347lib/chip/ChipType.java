/*
 * Lists the supported chips and modes, each with product ID, serial port count and UART, SPI, I2C
 * and JTAG flags; every entry shares vendor ID 0x1a86. ChipDetector matches devices against these
 * IDs, and ChipModeCommands passes an entry on to BulkTransfer.
 */
package cn.zenmerel.ch347lib.chip;

public enum ChipType {
    // CH347
    CH347F_MODE_1(0x55DE, 0x00, false, true, true, true, "CH347F_MODE_1"),
    CH347F_MODE_2(0x55E5, 0x00, false, true, true, false, "CH347F_MODE_2"),
    CH347T_MODE_1(0x55DB, 0x01, true, true, true, false, "CH347T_MODE_1"),
    CH347T_MODE_2(0x55DC, 0x01, true, true, true, false, "CH347T_MODE_2"),
    CH347T_MODE_3(0x55DD, 0x01, true, false, true, true, "CH347T_MODE_3"),

    // CH339W
    CH339W(0x55e7, 0x00, false, true, true, true, "CH339w"),

    //CH346C
    CHIP_CH346C_M0_M1(0x55eb, 0x00, false, true, true, false, "CHIP_CH346C_M0_M1"),
    // CH341
    CH341_A(0x5523, 0x00, false, false, false, false, "CH341_A"),
    CH341_B(0x5512, 0x00, false, false, false, false, "CH341_B"),
    /**
     * CH341_A and CH341_F have the same product ID 0x5523, so an ID match alone cannot tell them
     * apart; code walking values() meets CH341_A first.
     */
    CH341_F(0x5523, 0x00, false, false, false, false, "CH341_F");

    int vid = 0x1a86;
    int pid;
    int serialCount;
    boolean UART, SPI, I2C, JTAG;
    String description;

    /**
     * Arguments run product ID, serial count, then the UART, SPI, I2C and JTAG flags, then the
     * display text; the vendor ID is not a parameter.
     */
    ChipType(int pid, int serialCount, boolean UART, boolean SPI, boolean I2C, boolean JTAG, String description) {
        this.pid = pid;
        this.serialCount = serialCount;
        this.UART = UART;
        this.SPI = SPI;
        this.I2C = I2C;
        this.JTAG = JTAG;
        this.description = description;
    }

    /**
     * Leaves out the four capability flags.
     */
    @Override
    public String toString() {
        return "ChipType{" +
                "vid=" + vid +
                ", pid=" + pid +
                ", serialCount=" + serialCount +
                ", description='" + description + '\'' +
                '}';
    }

    public String getDescription() {
        return description;
    }

    public int getPid() {
        return pid;
    }

    public int getSerialCount() {
        return serialCount;
    }


    public int getVid() {
        return vid;
    }

    public boolean isSupportI2C() {
        return I2C;
    }

    public boolean isSupportJTAG() {
        return JTAG;
    }

    public boolean isSupportSPI() {
        return SPI;
    }

    public boolean isSupportUART() {
        return UART;
    }
}
