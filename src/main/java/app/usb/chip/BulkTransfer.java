package app.usb.chip;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import cn.zenmerel.ch347lib.chip.ChipType;

import app.usb.util.ByteReader;

/**
 * Low-level helpers that implement bulk USB transfer on top of Android's raw API.
 *
 * <p>HID-mode transfers split data into 512-byte packets with a 2-byte length prefix
 * per chunk. Normal-mode writes send the entire buffer in one call.</p>
 */
public class BulkTransfer {

    /**
     * Reads up to {@code length} bytes from {@code endpoint}.
     *
     * <p>In HID mode the device sends data wrapped in 512-byte packets each carrying a
     * 2-byte little-endian length prefix. This method strips the prefixes and reassembles
     * a contiguous byte array. In normal mode it delegates directly to Android's
     * {@code UsbDeviceConnection.bulkTransfer}.</p>
     *
     * @param chipType     the chip type, used to select transfer mode and safe buffer size
     * @param deviceConn   the open USB device connection
     * @param endpoint     the endpoint to read from
     * @param buffer       destination buffer
     * @param length       maximum number of bytes to read
     * @return number of bytes read, or −1 on transfer failure
     */
    public static int readBulk(ChipType chipType, UsbDeviceConnection deviceConn,
                               UsbEndpoint endpoint, byte[] buffer, int length) {
        ConnectionType type = getTransferType(chipType);
        // CH339W is limited to 1024 bytes per call and all other chips to 4096; longer requests
        // fail before any USB traffic.
        int maxSafeTransfer = chipType == ChipType.CH339W ? 1024 : 4096;

        if (length > maxSafeTransfer) {
            return -1;
        }

        if (type == ConnectionType.TYPE_HID) {
            int totalRead = 0;
            while (true) {
                byte[] readData = new byte[512];
                // Each HID read is one 512-byte packet with a 1000 ms timeout; a negative count
                // means a transfer error or timeout.
                int bytesRead = deviceConn.bulkTransfer(endpoint, readData, 512, 1000);
                if (bytesRead < 0) {
                    return -1;
                }
                // A packet of fewer than 3 bytes carries no payload after the 2-byte prefix, so it
                // ends the read.
                if (bytesRead < 3) {
                    return totalRead;
                }
                // First two bytes encode the payload length (little-endian).
                short packetDataLength = ByteReader.readWord(readData, 0);
                // The declared length must fit inside the packet after its prefix and inside the
                // remaining room in buffer; if not, the read fails with -1.
                if (packetDataLength < 0 || packetDataLength > bytesRead - 2
                        || packetDataLength > buffer.length - totalRead) {
                    return -1;
                }
                System.arraycopy(readData, 2, buffer, totalRead, packetDataLength);
                totalRead += packetDataLength;
                // Stop on a short packet, or once the total is a multiple of 510 and has
                // reached the requested length.
                if (totalRead % 510 != 0 || totalRead < length) {
                    // A packet carrying fewer than 510 payload bytes is the last one in the
                    // sequence.
                    if (packetDataLength < 510) {
                        return totalRead;
                    }
                } else {
                    return totalRead;
                }
            }
        } else {
            return deviceConn.bulkTransfer(endpoint, buffer, length, 1000);
        }
    }

    /** Selects the transfer mode based on the chip type. */
    public static ConnectionType getTransferType(ChipType chipType) {
        // The F and T variants map the same way: mode 1 uses VCP and mode 2 uses HID. Every other
        // chip, CH339W included, is normal.
        switch (chipType) {
            case CH347F_MODE_1:
            case CH347T_MODE_1:
                return ConnectionType.TYPE_VCP;
            case CH347F_MODE_2:
            case CH347T_MODE_2:
                return ConnectionType.TYPE_HID;
            default:
                return ConnectionType.TYPE_NORMAL;
        }
    }

    /**
     * Sends {@code length} bytes to {@code endpoint} from {@code buffer}.
     *
     * <p>In HID mode the buffer is split into 512-byte packets (510 data bytes + 2-byte
     * length prefix per packet); any partial last packet uses the remaining bytes.
     * In normal mode the entire buffer is sent in a single bulkTransfer call.</p>
     *
     * @param chipType   the chip type, used to select transfer mode and safe buffer size
     * @param deviceConn open USB device connection
     * @param endpoint   the endpoint to write to
     * @param buffer     source data
     * @param length     number of bytes to write
     * @return {@code true} if all bytes were sent successfully
     */
    public static boolean writeBulk(ChipType chipType, UsbDeviceConnection deviceConn,
                                    UsbEndpoint endpoint, byte[] buffer, int length) {
        ConnectionType type = getTransferType(chipType);
        int maxSafeTransfer = chipType == ChipType.CH339W ? 1024 : 4096;

        if (length > maxSafeTransfer) {
            return false;
        }

        int bytesWritten;
        if (type == ConnectionType.TYPE_HID) {
            int position = 0;
            while (position < length) {
                // Example: length 1100 goes out as chunks of 510, 510 and 80, giving packets of
                // 512, 512 and 82 bytes.
                int hidChunkSize = position + 510 < length ? 510 : length - position;
                byte[] hidPacket = new byte[hidChunkSize + 2];
                // The chunk length is written little-endian, which is the prefix layout readBulk
                // expects.
                hidPacket[0] = (byte) hidChunkSize;
                hidPacket[1] = (byte) (hidChunkSize >> 8);
                System.arraycopy(buffer, position, hidPacket, 2, hidChunkSize);
                // A short or failed packet stops the loop, so position counts only the bytes fully
                // sent.
                if (deviceConn.bulkTransfer(endpoint, hidPacket, hidPacket.length, 1000) != hidPacket.length) {
                    break;
                }
                position += hidChunkSize;
            }
            bytesWritten = position;
        } else {
            bytesWritten = deviceConn.bulkTransfer(endpoint, buffer, length, 1000);
        }

        // In normal mode a negative or partial count from bulkTransfer also gives false.
        return bytesWritten == length;
    }
}
