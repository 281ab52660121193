/*
 * Reads and rewrites the GPIO level and direction registers of USB-serial chips through vendor
 * control transfers, choosing one of three register layouts by chip type: four groups of six bits,
 * two 8-bit groups, or a per-pin translation. enableGpio first reads every group into a packed
 * bitmask and changes the one requested pin. It then reads the registers again and writes the
 * merged bytes back. The per-pin layout looks up routes in the static pinMaps table through
 * getChipIndex, so that table must be filled before enableGpio is called for those chips;
 * createPinMaps and PinRoute supply its entries.
 */
package cn.zenmerel.uartlib.base.gpio;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;

import app.error.UartIoException;
import cn.zenmerel.uartlib.chip.type.ChipType;
import model.ChipEntity;

/**
 * GPIO console
 *
 */

public class GpioController {
    /**
     * Pin map copied into the CH9103M slot of pinMaps whenever enableGpio reads a firmware version
     * byte of 0x50 or more; it must be set before such a call, or that slot becomes null.
     */
    public static GpioPinMap currentPinMap;
    /**
     * Per-chip pin maps indexed by getChipIndex. The per-pin path reads pins[i] for each GPIO i
     * below getGpioCount, so a chip's slot must hold at least that many routes.
     */
    public static GpioPinMap[] pinMaps;

    /**
     * Sets GPIO idx to the given level and direction and returns true; every transfer failure
     * throws UartIoException instead of returning false. idx uses the bit numbering of the packed
     * nowLevel and nowDir masks built below, and Java masks the shift distance, so idx 32 acts
     * like idx 0.
     */
    public static boolean enableGpio(UsbDeviceConnection deviceConnection, ChipEntity chipEntity, int idx, boolean level, GpioDirection direction) throws UartIoException {
        boolean newChip = false;
        int nowLevel = 0;
        int nowDir = 0;
        // Indexes 1 to 4 hold group bytes; the read phase leaves index 0 unused.
        byte[] inLevel = new byte[5];
        byte[] inDir = new byte[5];
        byte[] inDef = new byte[5];
        // The body runs exactly once and holds no break, so the do-while only scopes the read
        // phase's temporaries.
        do {

            if (chipEntity.chipType == ChipType.CHIP_CH9103M) {
                byte[] nowVer = new byte[8];
                // Vendor request 0x5f reads the firmware version; exactly two bytes must come
                // back, even though the buffer holds eight.
                int ret = deviceConnection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, 0x5f, 0x00, 0x0000, nowVer, 8, 2000);
                if (ret != 2) {
                    throw new UartIoException("queryAllGPIOStatus serial transfer control in error#1");
                }
                if (nowVer[0] >= 0x50) {
                    // Swaps in currentPinMap, so the per-pin translation below uses it for
                    // CH9103M.
                    pinMaps[getChipIndex(ChipType.CHIP_CH9103M)] = currentPinMap;
                }
            }
            // These chips expose four groups of six GPIOs, and each group is queried separately by
            // passing its number in wValue.
            newChip = chipEntity.chipType == ChipType.CHIP_CH9104L
                    || chipEntity.chipType == ChipType.CHIP_CH9114L
                    || chipEntity.chipType == ChipType.CHIP_CH9114F
                    || chipEntity.chipType == ChipType.CHIP_CH9114W
                    || chipEntity.chipType == ChipType.CHIP_CH9111L_MODE0
                    || chipEntity.chipType == ChipType.CHIP_CH9111L_MODE1
                    || chipEntity.chipType == ChipType.CHIP_CH346C_M0
                    || chipEntity.chipType == ChipType.CHIP_CH346C_M1
                    || chipEntity.chipType == ChipType.CHIP_CH346C_M2;
            if (newChip) {
                // For group i, request 0xAD returns the level in byte 1 and the direction in byte
                // 3, and request 0xA9 returns the default in byte 3; the results go to index i +
                // 1.
                for (int i = 0; i < 4; i++) {
                    byte[] retBuff = new byte[4];
                    int ret = deviceConnection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, (byte) 0xAD, i, 0x0000, retBuff, 4, 2000);
                    if (ret != 4) {
                        throw new UartIoException("queryAllGPIOStatus serial transfer control in error#2");
                    }
                    inLevel[i + 1] = retBuff[1];
                    inDir[i + 1] = retBuff[3];
                    retBuff = new byte[4];
                    ret = deviceConnection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, (byte) 0xA9, i, 0x0000, retBuff, 4, 2000);
                    if (ret != 4) {
                        throw new UartIoException("queryAllGPIOStatus serial transfer control in error#3");
                    }
                    inDef[i + 1] = retBuff[3];
                }
            } else {
                byte[] retBuff = new byte[4];
                // Other chips answer one 0xAD request with the levels of groups 1 to 3 in its
                // first three bytes, so three bytes are enough.
                int ret = deviceConnection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, (byte) 0xAD, 0x0000, 0x0000, retBuff, 4, 2000);
                if (ret < 3) {
                    throw new UartIoException("queryAllGPIOStatus serial transfer control in error#4");
                }
                inLevel[1] = retBuff[0];
                inLevel[2] = retBuff[1];
                inLevel[3] = retBuff[2];
                // On these three chips, request 0xA9 must return exactly four bytes: the
                // directions of groups 1 and 2, then their defaults.
                if (chipEntity.chipType == ChipType.CHIP_CH344L
                        || chipEntity.chipType == ChipType.CHIP_CH344Q
                        || chipEntity.chipType == ChipType.CHIP_CH347TF) {
                    retBuff = new byte[4];
                    ret = deviceConnection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, (byte) 0xA9, 0x0000, 0x0000, retBuff, 4, 2000);
                    if (ret != 4) {
                        throw new UartIoException("queryAllGPIOStatus serial transfer control in error#5");
                    }
                    inDir[1] = retBuff[0];
                    inDir[2] = retBuff[1];

                    inDef[1] = retBuff[2];
                    inDef[2] = retBuff[3];
                } else {
                    // Remaining chips must return at least six bytes from 0xA9: three direction
                    // bytes, then three default bytes.
                    retBuff = new byte[8];
                    ret = deviceConnection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, (byte) 0xA9, 0x0000, 0x0000, retBuff, 8, 2000);
                    if (ret < 6) {
                        throw new UartIoException("queryAllGPIOStatus serial transfer control in error#6");
                    }
                    inDir[1] = retBuff[0];
                    inDir[2] = retBuff[1];
                    inDir[3] = retBuff[2];

                    inDef[1] = retBuff[3];
                    inDef[2] = retBuff[4];
                    inDef[3] = retBuff[5];
                }
            }
            if (newChip) {
                // Packs six bits per group: group 1 in bits 0 to 5, group 2 in bits 6 to 11, and
                // so on. For example, inLevel[2] = 0x05 sets bits 6 and 8, giving 0x140.
                nowLevel = (inLevel[1] & 0x3f) | (inLevel[2] & 0x3f) << 6 | (inLevel[3] & 0x3f) << 12 | (inLevel[4] & 0x3f) << 18;
                nowDir = (inDir[1] & 0x3f) | (inDir[2] & 0x3f) << 6 | (inDir[3] & 0x3f) << 12 | (inDir[4] & 0x3f) << 18;
            } else {
                if (chipEntity.chipType == ChipType.CHIP_CH344L
                        || chipEntity.chipType == ChipType.CHIP_CH344Q
                        || chipEntity.chipType == ChipType.CHIP_CH347TF) {
                    // Group 1 becomes the high byte and group 2 the low byte, giving 16 GPIOs;
                    // inLevel[1] = 0x01 and inLevel[2] = 0x80 give 0x0180.
                    nowLevel = (inLevel[1] & 0xff) << 8 | (inLevel[2] & 0xff);
                    nowDir = (inDir[1] & 0xff) << 8 | (inDir[2] & 0xff);
                } else {

                    // Translates each GPIO through its PinRoute: port selects the group byte and
                    // bit the position in it. A getChipIndex result of -1 makes this array access
                    // throw.
                    for (int i = 0; i < chipEntity.chipType.getGpioCount(); i++) {
                        // gpio的组和位
                        byte group = (byte) pinMaps[getChipIndex(chipEntity.chipType)].pins[i].port;
                        byte pinInGroup = (byte) pinMaps[getChipIndex(chipEntity.chipType)].pins[i].bit;
                        // 如果这个gpio在前面预留了别的引脚/除去flow的电平引脚，需要进行操作
                        //    9CH102X 0~3: 0-3 4~7:5-8
                        //    9CH101UH 0~4: 0-4 5~7:6-8
                        int pin = 0;
                        // Example: on CH9102X, GPIO 5 is read into bit 6 of nowLevel, so bit 4
                        // stays clear and the idx for that GPIO is 6.
                        if ((chipEntity.chipType == ChipType.CHIP_CH9102X && i > 3)
                                || (chipEntity.chipType == ChipType.CHIP_CH9101UH && i > 4)) {
                            // 偏移一位后设置
                            pin = i + 1;
                        } else {
                            pin = i;
                        }
                        // 获取该gpio的当前电平和方向
                        if ((inLevel[group] & (1 << pinInGroup)) != 0) {
                            nowLevel |= (1 << pin);
                        }
                        if ((inDir[group] & (1 << pinInGroup)) != 0) {
                            nowDir |= (1 << pin);
                        }
                        if ((inDef[group] & (1 << pinInGroup)) != 0) {
                            // 默认电平此处不使用
                        }
                    }
                }
            }
            // Only bit idx changes; every other bit keeps the state just read.
            if (level) {
                nowLevel |= (1 << idx);
            } else {
                nowLevel &= ~(1 << idx);
            }
            if (direction == GpioDirection.OUT) {
                nowDir |= (1 << idx);
            } else {
                nowDir &= ~(1 << idx);
            }
        } while (false);
        // The write phase reads the registers again into fresh arrays, so default bytes and any
        // bits the loops below do not set go back to the device as read now.
        final byte[] outLevel = new byte[5];
        final byte[] outDir = new byte[5];
        final byte[] outDef = new byte[5];
        do {
            if (chipEntity.chipType == ChipType.CHIP_CH9103M) {
                byte[] nowVer = new byte[2];
                // Same version check as in the read phase, here with a two-byte buffer.
                int ret = deviceConnection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, 0x5f, 0x00, 0x0000, nowVer, 2, 2000);
                if (ret != 2) {
                    throw new UartIoException("GPIOEnable serial transfer control in error#1");
                }
                if (nowVer[0] >= 0x50) {
                    pinMaps[getChipIndex(ChipType.CHIP_CH9103M)] = currentPinMap;
                }
            }
            newChip = chipEntity.chipType == ChipType.CHIP_CH9104L
                    || chipEntity.chipType == ChipType.CHIP_CH9114L
                    || chipEntity.chipType == ChipType.CHIP_CH9114F
                    || chipEntity.chipType == ChipType.CHIP_CH9114W
                    || chipEntity.chipType == ChipType.CHIP_CH9111L_MODE0
                    || chipEntity.chipType == ChipType.CHIP_CH9111L_MODE1
                    || chipEntity.chipType == ChipType.CHIP_CH346C_M0
                    || chipEntity.chipType == ChipType.CHIP_CH346C_M1
                    || chipEntity.chipType == ChipType.CHIP_CH346C_M2;
            if (newChip) {
                for (int i = 0; i < 4; i++) {
                    byte[] retBuff = new byte[4];
                    int ret = deviceConnection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, (byte) 0xAD, i, 0x0000, retBuff, 4, 2000);
                    if (ret != 4) {
                        throw new UartIoException("GPIOEnable serial transfer control in error#2");
                    }
                    outLevel[i + 1] = retBuff[1];
                    outDir[i + 1] = retBuff[3];
                    retBuff = new byte[4];
                    ret = deviceConnection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, (byte) 0xA9, i, 0x0000, retBuff, 4, 2000);
                    if (ret != 4) {
                        throw new UartIoException("GPIOEnable serial transfer control in error#3");
                    }
                    outDef[i + 1] = retBuff[3];
                }
            } else {
                byte[] retBuff = new byte[4];
                int ret = deviceConnection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, (byte) 0xAD, 0x0000, 0x0000, retBuff, 4, 2000);
                if (ret < 3) {
                    throw new UartIoException("GPIOEnable serial transfer control in error#4");
                }
                outLevel[1] = retBuff[0];
                outLevel[2] = retBuff[1];
                outLevel[3] = retBuff[2];
                if (chipEntity.chipType == ChipType.CHIP_CH344L
                        || chipEntity.chipType == ChipType.CHIP_CH344Q
                        || chipEntity.chipType == ChipType.CHIP_CH347TF) {
                    retBuff = new byte[4];
                    ret = deviceConnection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, (byte) 0xA9, 0x0000, 0x0000, retBuff, 4, 2000);
                    if (ret != 4) {
                        throw new UartIoException("GPIOEnable serial transfer control in error#5");
                    }
                    outDir[1] = retBuff[0];
                    outDir[2] = retBuff[1];

                    outDef[1] = retBuff[2];
                    outDef[2] = retBuff[3];
                } else {
                    retBuff = new byte[8];
                    ret = deviceConnection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, (byte) 0xA9, 0x0000, 0x0000, retBuff, 8, 2000);
                    if (ret < 6) {
                        throw new UartIoException("GPIOEnable serial transfer control in error#6");
                    }
                    outDir[1] = retBuff[0];
                    outDir[2] = retBuff[1];
                    outDir[3] = retBuff[2];

                    outDef[1] = retBuff[3];
                    outDef[2] = retBuff[4];
                    outDef[3] = retBuff[5];
                }
            }
            if (newChip) {
                // CH9114F always loops over 24 GPIOs, four full groups, whatever getGpioCount
                // returns.
                int gpioCount = chipEntity.chipType == ChipType.CHIP_CH9114F ? 24 : chipEntity.chipType.getGpioCount();
                for (int i = 0; i < gpioCount; i++) {
                    // gpio的组和位
                    int group;
                    int mask;
                    // CH346C_M0 puts all its GPIOs in group byte 0 and takes them from nowLevel
                    // bit i + 6. Otherwise GPIO i sits in group i / 6 + 1, so GPIO 13 is bit 1 of
                    // group 3.
                    if (chipEntity.chipType == ChipType.CHIP_CH346C_M0) {
                        group = 0;
                        mask = 1 << (i + 6);
                    } else {
                        group = i / 6 + 1;
                        mask = 1 << i;
                    }

                    // 所有加起来下来的gpio电平/方向
                    if ((nowLevel & mask) != 0) {
                        outLevel[group] |= (1 << (i % 6));
                        // The direction bit is rewritten only inside this high-level branch; a low
                        // pin keeps the direction read back from the device.
                        if ((nowDir & mask) != 0) {
                            outDir[group] |= (1 << (i % 6));
                        } else {
                            outDir[group] &= ~(1 << (i % 6));
                        }
                        // When either bit 3 or bit 4 of this group's direction is set, both bits
                        // are cleared in level and direction.
                        if (chipEntity.chipType == ChipType.CHIP_CH9114F) {
                            // R3 / R4
                            if ((outDir[group] & ((1 << 3) | (1 << 4))) != 0) {
                                outLevel[group] &= ~((1 << 3) | (1 << 4));
                                outDir[group] &= ~((1 << 3) | (1 << 4));
                            }
                        }
                    } else {
                        outLevel[group] &= ~(1 << (i % 6));
                    }
                }
                if (chipEntity.chipType == ChipType.CHIP_CH346C_M0) {
                    // Direction goes in the high byte and level in the low byte of wIndex, sent
                    // with request 0xAA and wValue 0x0010.
                    int val = (outDir[0] << 8) | (outLevel[0] & 0xff);
                    int ret = deviceConnection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, (byte) 0xAA, 0x0010, val, null, 0, 2000);
                    if (ret < 0) {
                        throw new UartIoException("GPIOEnable serial transfer control out error#1");
                    }
                } else {
                    for (int i = 0; i < 4; i++) {
                        // Group i + 1 is written with wValue i << 4, so 0x00, 0x10, 0x20 and 0x30,
                        // each with direction high and level low in wIndex.
                        int val = (outDir[i + 1] << 8) | (outLevel[i + 1] & 0xff);
                        int ret = deviceConnection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, (byte) 0xAA, (i << 4), val, null, 0, 2000);
                        if (ret < 0) {
                            throw new UartIoException("GPIOEnable serial transfer control out error#1");
                        }
                    }
                }
            } else {
                if (chipEntity.chipType == ChipType.CHIP_CH344L
                        || chipEntity.chipType == ChipType.CHIP_CH344Q
                        || chipEntity.chipType == ChipType.CHIP_CH347TF) {
                    for (int i = 0; i < chipEntity.chipType.getGpioCount(); i++) {
                        // 低 8 位在第 2 组
                        if ((nowLevel & (1 << i)) != 0) {
                            outLevel[2] |= (1 << i);
                            if ((nowDir & (1 << i)) != 0) {
                                outDir[2] |= (1 << i);
                            } else {
                                outDir[2] &= ~(1 << i);
                            }
                        } else {
                            outLevel[2] &= ~(1 << i);
                        }
                        // 高 8 位在第 1 组
                        if ((nowLevel & (1 << (i + 8))) != 0) {
                            // Example: with nowLevel bit 10 set, bit 2 of outLevel[1] is set.
                            outLevel[1] |= (1 << i);
                            if ((nowDir & (1 << (i + 8))) != 0) {
                                outDir[1] |= (1 << i);
                            } else {
                                outDir[1] &= ~(1 << i);
                            }
                        } else {
                            outLevel[1] &= ~(1 << i);
                        }
                    }
                    // One 0xAA request writes both groups: wValue carries group 1 and wIndex group
                    // 2, each as level in the low byte and direction in the high byte.
                    int group1Value = (outLevel[1] & 0xff) | (outDir[1] << 8);
                    int group2Value = (outLevel[2] & 0xff) | (outDir[2] << 8);
                    int ret = deviceConnection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, (byte) 0xAA, group1Value, group2Value, null, 0, 2000);
                    if (ret < 0) {
                        throw new UartIoException("GPIOEnable serial transfer control out error#2");
                    }
                } else {
                    // Mirrors the read-side translation, so the CH9102X and CH9101UH pin offsets
                    // must match in both loops.
                    for (int i = 0; i < chipEntity.chipType.getGpioCount(); i++) {
                        // gpio的组和位
                        byte group = (byte) pinMaps[getChipIndex(chipEntity.chipType)].pins[i].port;
                        byte pinInGroup = (byte) pinMaps[getChipIndex(chipEntity.chipType)].pins[i].bit;
                        // 如果这个gpio在前面预留了别的引脚/除去flow的电平引脚，需要进行操作
                        //    9CH102X 0~3: 0-3 4~7:5-8
                        //    9CH101UH 0~4: 0-4 5~7:6-8
                        int pin = 0;
                        if ((chipEntity.chipType == ChipType.CHIP_CH9102X && i > 3)
                                || (chipEntity.chipType == ChipType.CHIP_CH9101UH && i > 4)) {
                            // 偏移一位后设置
                            pin = (byte) (i + 1);
                        } else {
                            pin = (byte) i;
                        }
                        // 所有加起来下来的gpio电平/方向
                        if ((nowLevel & (1 << pin)) != 0) {
                            outLevel[group] |= (1 << pinInGroup);
                            if ((nowDir & (1 << pin)) != 0) {
                                outDir[group] |= (1 << pinInGroup);
                            } else {
                                outDir[group] &= ~(1 << pinInGroup);
                            }
                        } else {
                            outLevel[group] &= ~(1 << pinInGroup);
                        }
                    }
                    int group1Value = (outLevel[1] & 0xff) | (outDir[1] << 8);
                    int group2Value = (outLevel[2] & 0xff) | (outDir[2] << 8);
                    int ret = deviceConnection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, (byte) 0xAA, group1Value, group2Value, null, 0, 2000);
                    if (ret < 0) {
                        throw new UartIoException("GPIOEnable serial transfer control out error#3");
                    }
                    // This chip stops after groups 1 and 2.
                    if (chipEntity.chipType == ChipType.CHIP_CH342F) {
                        return true;
                    }
                    // Group 3 uses request 0xAC and a different layout: wValue holds direction low
                    // and default high, and wIndex holds the level.
                    int group3Value = (outDir[3] & 0xff) | (outDef[3] << 8);
                    int group3Level = outLevel[3];
                    ret = deviceConnection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, (byte) 0xAC, group3Value, group3Level, null, 0, 2000);
                    if (ret < 0) {
                        throw new UartIoException("GPIOEnable serial transfer control out error#4");
                    }
                }
            }
        } while (false);
        // Reached only when every transfer has succeeded.
        return true;
    }

    /**
     * Builds gpioCount routes, all set to port 0 and bit 0. PinRoute fields are final, so an entry
     * is changed by replacing the element. A negative count throws NegativeArraySizeException.
     */
    public static PinRoute[] createPinMaps(int gpioCount) {
        final PinRoute[] pins = new PinRoute[gpioCount];
        for (int i = 0; i < pins.length; ++i) {
            pins[i] = new PinRoute();
        }
        return pins;
    }

    // 芯片在 pinMaps 中的下标, 没有时返回 -1
    public static int getChipIndex(ChipType chipType) {
        // Keyed on ordinal, so reordering the ChipType constants changes every result. Ordinals 0,
        // 3, 11 to 13, 20 and above 29 get -1, and indexes 7 and 16 are never returned.
        switch (chipType.ordinal()) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 4:
                return 2;
            case 5:
                return 3;
            case 6:
                return 4;
            case 7:
                return 5;
            case 8:
                return 6;
            case 9:
                return 8;
            case 10:
                return 9;
            case 14:
                return 10;
            case 15:
                return 11;
            case 16:
                return 12;
            case 17:
                return 13;
            case 18:
                return 14;
            case 19:
                return 15;
            case 21:
                return 17;
            case 22:
                return 18;
            case 23:
                return 19;
            case 24:
                return 20;
            case 25:
                return 21;
            case 26:
                return 22;
            case 27:
                return 23;
            case 28:
                return 24;
            case 29:
                return 25;
            default:
                return -1;
        }
    }

    /**
     * Location of one GPIO in the device registers: port is the group index into the five-byte
     * level, direction and default arrays, and bit is the bit within that byte.
     */
    public static class PinRoute {
        public final int port;
        public final int bit;

        public PinRoute() {
            this.port = 0;
            this.bit = 0;
        }

        public PinRoute(final int port, final int bit) {
            this.port = port;
            this.bit = bit;
        }
    }
}
