/*
 * Identifies which chip a USB serial device carries and remembers the answer per device.
 * detectChip tries three sources in order. First it looks for a "vendor_product" key in
 * ProductCache.cache, then in its own deviceChipCache, and only then it asks the hardware. That
 * probe is one vendor IN control request whose reply bytes (version, chip type, third byte, and
 * for some chips a fifth byte) select a ChipType; some chip-type codes need a second request, and
 * the device's product ID settles a few cases. Only non-null results are stored, so a device that
 * could not be identified is probed again on the next call.
 */
package zalderex;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import product.ProductCache;
import app.hex.BufferUtil;
import cn.zenmerel.uartlib.chip.type.ChipType;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChipDetector {

    /**
     * Shared by all callers and keyed by the UsbDevice object. It is written only at the end of
     * detectChip and only with non-null results, so later calls for an identified device skip the
     * control transfers. The concurrent map lets calls from different threads read and write it
     * without extra locking.
     */
    public static final ConcurrentHashMap<UsbDevice, ChipType> deviceChipCache = new ConcurrentHashMap<>();

    /**
     * Returns the ChipType, or null when neither table knows the device and the probe fails,
     * replies too briefly or matches no known pattern. The connection must be open, because it is
     * used whenever neither table answers.
     */
    public static ChipType detectChip(UsbDeviceConnection connection
            , UsbDevice usbDevice) {
        int ven = usbDevice.getVendorId();
        int pid = usbDevice.getProductId();
        // Decimal IDs joined by an underscore; for example vendor 0x0010 and product 0x0020 give
        // "16_32". This has to match the key format used in ProductCache.
        String mapKey = String.format(Locale.US, "%d_%d", ven, pid);
        ChipType productType = null;
        // A full scan with a case-insensitive compare rather than a map lookup, and the first
        // match wins. A type found here is returned without going into deviceChipCache, and it
        // takes precedence over anything cached there.
        for (Map.Entry<String, ChipType> entry : ProductCache.cache.entrySet()) {
            if (mapKey.equalsIgnoreCase(entry.getKey())) {
                productType = entry.getValue();
                break;
            }
        }
        if (productType != null) {
            return productType;
        }

        // Checked only after the product table, so adding a ProductCache entry changes the answer
        // even for a device detected earlier.
        ChipType cached = deviceChipCache.get(usbDevice);
        if (cached != null) {
            return cached;
        }

        ChipType chipType = null;
        // This vendor/product pair is identified from the descriptor alone, with no control
        // transfer.
        if ((usbDevice.getVendorId() == 0x1A86) && (usbDevice.getProductId() == 0x55D6)) {
            chipType = ChipType.CHIP_CH9143;
        } else {
            byte[] raw = new byte[8];
            // Vendor-type IN request 0x5F with value and index 0, for up to 8 bytes with a 200 ms
            // timeout. controlTransfer returns the byte count, or a negative value on failure. A
            // reply shorter than 2 bytes leaves chipType null.
            int bLength = connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, 0x5F, 0, 0, raw, 8, 200);
            if (bLength > 1) {
                BufferUtil.dumpHex(raw, bLength);
                byte bVersion = raw[0];
                byte bChipType = raw[1];
                // Read even for a 2-byte reply, which the 8-byte buffer allows; its value is only
                // used on the branch for replies of 3 or more bytes.
                byte bSecondVersion = raw[2];
                // Compared unsigned, so version bytes 0x80 to 0xFF count as at least 0x40 rather
                // than as negative. Any version below 0x40 gives CH341 whatever the other bytes
                // hold.
                if (Byte.toUnsignedInt(bVersion) >= 0x40) {
                    // A reply of exactly 2 bytes is decoded from the chip-type byte alone; longer
                    // replies are decoded from the third byte in the else branch.
                    if (bLength == 2) {
                        if (bChipType == 0x00) {
                            chipType = ChipType.CHIP_CH341;
                        } else {
                            // Chip-type codes not listed here leave chipType null, so nothing is
                            // cached for them.
                            switch (Byte.toUnsignedInt(bChipType)) {
                                case 0x01:
                                    chipType = ChipType.CHIP_CH343K;
                                    break;
                                case 0x02:
                                    chipType = ChipType.CHIP_CH343J;
                                    break;
                                case 0x08: {
                                    byte[] idBytes = new byte[8];
                                    // Second vendor IN request 0xA9. Its first three bytes are
                                    // read as the vendor low and high bytes and the product low
                                    // byte, which tell apart chips that share chip-type code 0x08.
                                    int idLength = connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, (byte) 0xA9, 0, 0, idBytes, 8, 200);
                                    if (idLength >= 0) {
                                        BufferUtil.dumpHex(idBytes, idLength);
                                    }

                                    // A failed transfer or a reply shorter than 3 bytes leaves
                                    // chipType null, as does a byte pattern that matches none of
                                    // the cases below.
                                    if (idLength >= 3) {
                                        byte bVID_L = idBytes[0];
                                        byte bVID_H = idBytes[1];
                                        byte bPID_L = idBytes[2];
                                        int VID_L = Byte.toUnsignedInt(bVID_L);
                                        int VID_H = Byte.toUnsignedInt(bVID_H);
                                        int PID_L = Byte.toUnsignedInt(bPID_L);
                                        // Matched on the two vendor bytes alone; the product byte
                                        // is not consulted in this case.
                                        if ((VID_L == 0xA0) && (VID_H == 0xC0)) {
                                            chipType = ChipType.CHIP_CH343GP;
                                        } else if ((VID_L == 0xE0) && (VID_H == 0xB7) && (PID_L == 0x40)) {
                                            chipType = ChipType.CHIP_CH9102F;
                                        } else if (((VID_L == 0x6C) && (VID_H == 0x88) && (PID_L == 0x0C)) || ((VID_L == 0x0C) && (VID_H == 0xE7) && (PID_L == 0x40))) {
                                            chipType = ChipType.CHIP_CH9101UH;
                                        }
                                    }
                                }
                                // This break ends case 0x08. The braces above only scope idBytes,
                                // so case 0x09 can reuse the name.
                                break;
                                case 0x18:
                                    chipType = ChipType.CHIP_CH343G_AUTOBAUD;
                                    break;
                                case 0x09: {
                                    byte[] idBytes = new byte[8];
                                    int idLength = connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, (byte) 0xA9, 0, 0, idBytes, 8, 200);
                                    if (idLength >= 0) {
                                        BufferUtil.dumpHex(idBytes, idLength);
                                    }
                                    if (idLength >= 3) {
                                        byte bVID_L = idBytes[0];
                                        byte bVID_H = idBytes[1];
                                        byte bPID_L = idBytes[2];
                                        int VID_L = Byte.toUnsignedInt(bVID_L);
                                        int VID_H = Byte.toUnsignedInt(bVID_H);
                                        int PID_L = Byte.toUnsignedInt(bPID_L);
                                        if ((VID_L == 0xE0) && (VID_H == 0x6B) && (PID_L == 0x48)) {
                                            chipType = ChipType.CHIP_CH9102X;
                                        } else if ((VID_L == 0x48) && (VID_H == 0x94) && (PID_L == 0x0C)) {
                                            chipType = ChipType.CHIP_CH9101N;
                                        }
                                    }
                                }
                                break;
                                case 0x0A:
                                    chipType = ChipType.CHIP_CH9101RY;
                                    break;
                                case 0x41:
                                    chipType = ChipType.CHIP_CH342K;
                                    break;
                                case 0x48:
                                    chipType = ChipType.CHIP_CH342F;
                                    break;
                                case 0xC0:
                                    chipType = ChipType.CHIP_CH344L;
                                    break;
                                case 0xC1:
                                    chipType = ChipType.CHIP_CH344Q;
                                    break;
                                case 0x4B: // ch9103m
                                    chipType = ChipType.CHIP_CH9103M;
                                    break;
                            }
                        }
                    } else {
                        // The top five bits of the third byte select the family, and its low two
                        // bits pick the variant later. For example, 0x1A gives family 0x18 and low bits
                        // 2, so the result is CH339W.
                        int family = Byte.toUnsignedInt(bSecondVersion) & 0xf8;
                        // These two family tests apply only to 5-byte replies, and they run before
                        // the chip-type test and the switch. For example, third byte 0x42 in a
                        // 5-byte reply gives CH9104L. In a 4-byte reply, family 0x40 goes to the
                        // switch instead, where low bits 2 match nothing and the result is null.
                        if ((family == 0x40) && (bLength == 5)) {
                            chipType = ChipType.CHIP_CH9104L; // CH9104L
                        } else if ((family == 0x30) && (bLength == 5)) {
                            chipType = ChipType.CHIP_CH344L;
                        } else if ((Byte.toUnsignedInt(bChipType) == 0xC1) && (bLength == 5)) { // CH9114L/W/F, CH9111L, CH346C
                            if (bSecondVersion == 0x48) {
                                chipType = ChipType.CHIP_CH9114L;
                            } else if (bSecondVersion == 0x49) {
                                chipType = ChipType.CHIP_CH9114W;
                            } else if (bSecondVersion == 0x4A) {
                                chipType = ChipType.CHIP_CH9114F;
                            } else if (bSecondVersion == 0x50) {
                                // Third byte 0x50 is told apart only by the device's product ID;
                                // any other product ID leaves null.
                                if (usbDevice.getProductId() == 0x55E9)
                                    chipType = ChipType.CHIP_CH9111L_MODE0;
                                else if (usbDevice.getProductId() == 0x55EA)
                                    chipType = ChipType.CHIP_CH9111L_MODE1;
                            } else if (bSecondVersion == 0x58) {
                                // The fifth byte exists because this branch requires a 5-byte
                                // reply. Its low two bits pick the mode, and value 3 leaves null.
                                int modeBits = Byte.toUnsignedInt(raw[4]) & 0x03;
                                if (modeBits == 0) {
                                    chipType = ChipType.CHIP_CH346C_M0;
                                } else if (modeBits == 1) {
                                    chipType = ChipType.CHIP_CH346C_M1;
                                } else if (modeBits == 2) {
                                    chipType = ChipType.CHIP_CH346C_M2;
                                }
                            }
                        } else {
                            // Family 0x08 and any family not listed leave chipType null. Family
                            // 0x30 reaches this switch only when the reply is not 5 bytes long.
                            switch (family) {
                                case 0x08:
                                    break;
                                case 0x10:
                                    if ((Byte.toUnsignedInt(bSecondVersion) & 0x03) == 0x00) {
                                        chipType = ChipType.CHIP_CH344L;
                                    } else {
                                        chipType = ChipType.CHIP_CH344Q;
                                    }
                                    break;
                                case 0x18:
                                    if ((Byte.toUnsignedInt(bSecondVersion) & 0x03) == 0x02) {
                                        chipType = ChipType.CHIP_CH339W;
                                    } else {
                                        chipType = ChipType.CHIP_CH347TF;
                                    }
                                    break;
                                case 0x20:
                                    if ((Byte.toUnsignedInt(bSecondVersion) & 0x03) == 0x00) {
                                        chipType = ChipType.CHIP_CH342F;
                                    } else if ((Byte.toUnsignedInt(bSecondVersion) & 0x03) == 0x01) {
                                        chipType = ChipType.CHIP_CH342GJ;
                                    } else {
                                        chipType = ChipType.CHIP_CH342K;
                                    }
                                    break;
                                case 0x28:
                                    if ((Byte.toUnsignedInt(bSecondVersion) & 0x03) == 0x00) {
                                        chipType = ChipType.CHIP_CH343GP;
                                    } else if ((Byte.toUnsignedInt(bSecondVersion) & 0x03) == 0x01) {
                                        chipType = ChipType.CHIP_CH343K;
                                    } else if ((Byte.toUnsignedInt(bSecondVersion) & 0x03) == 0x02) {
                                        chipType = ChipType.CHIP_CH343J;
                                    } else {
                                        chipType = ChipType.CHIP_CH343G_AUTOBAUD;
                                    }
                                    break;
                                case 0x30:
                                    // Low bits 0 and 1 both give CH9101UH; 2 and 3 give CH9101RY.
                                    if (((Byte.toUnsignedInt(bSecondVersion) & 0x03) == 0x00)
                                            || (Byte.toUnsignedInt(bSecondVersion) & 0x03) == 0x01) {
                                        chipType = ChipType.CHIP_CH9101UH;
                                    } else {
                                        chipType = ChipType.CHIP_CH9101RY;
                                    }
                                    break;
                                // Only low bits 0 and 1 are mapped here; 2 and 3 leave chipType
                                // null.
                                case 0x38:
                                    if ((Byte.toUnsignedInt(bSecondVersion) & 0x03) == 0x00) {
                                        chipType = ChipType.CHIP_CH9102F;
                                    } else if ((Byte.toUnsignedInt(bSecondVersion) & 0x03) == 0x01) {
                                        chipType = ChipType.CHIP_CH9102X;
                                    }
                                    break;
                                // Families 0x40 and 0x48 both yield CH9103M, and only when the low
                                // bits are 3. For example, third byte 0x4B gives family 0x48 with
                                // low bits 3.
                                case 0x40:
                                    if ((Byte.toUnsignedInt(bSecondVersion) & 0x03) == 0x03) {
                                        chipType = ChipType.CHIP_CH9103M; // CH9103M
                                    }
                                    break;
                                case 0x48:
                                    if ((Byte.toUnsignedInt(bSecondVersion) & 0x03) == 0x03) {
                                        chipType = ChipType.CHIP_CH9103M; // CH9103M
                                    }
                                    break;
                            }
                        }
                    }
                } else { // bVersion < 0x40
                    chipType = ChipType.CHIP_CH341;
                }
            }
        }

        // Failures are not stored, so an unidentified device is probed again on every call; a
        // stored type is returned at the cache step on later calls.
        if (chipType != null) {
            deviceChipCache.put(usbDevice, chipType);
        }
        return chipType;
    }
}
