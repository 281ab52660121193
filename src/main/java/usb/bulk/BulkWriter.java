/*
 * Writes a byte buffer to one serial port of a USB chip. bulkWrite rejects a null connection,
 * finds the serial entry whose serialId matches, logs the bytes as hex, and sends them to that
 * entry's OUT endpoint in one bulkTransfer call.
 */
package usb.bulk;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import model.ChipEntity;
import model.SerialEntry;

import app.error.UartException;
import app.hex.BufferUtil;

public class BulkWriter {

    /**
     * write bulk data
     *
     * @return bytes transferred, or -1 if no serial entry matches serialIndex
     * @throws UartException if the connection is null
     */
    public static int bulkWrite(UsbDeviceConnection connection, ChipEntity entity,
                                int serialIndex, byte[] writeBuffer,
                                int count, int writeTimeout) throws UartException {

        if (connection == null) {
            throw new UartException("the device isn't opened");
        }

        // Stays -1 when no entry's serialId equals serialIndex; otherwise it takes bulkTransfer's
        // result.
        int retVal = -1;

        for (SerialEntry entry : entity.serialEntries) {
            if (serialIndex == entry.serialId) {
                UsbEndpoint outEndpoint = entry.outEndpoint;
                int packetSize = outEndpoint.getMaxPacketSize();

                // Sends at most count bytes but never more than the buffer holds: a length of 10
                // with a count of 64 sends 10 bytes.
                int okBytesToWrite = writeBuffer.length <= count ? writeBuffer.length
                        : count;
                int fullPackets = okBytesToWrite / packetSize;
                byte[]tempContents = new byte[packetSize];

                BufferUtil.dumpHex(writeBuffer, okBytesToWrite);
                retVal = connection.bulkTransfer(outEndpoint, writeBuffer, okBytesToWrite, writeTimeout);
                // Only the first matching entry is used.
                break;
            }
        }

        return retVal;
    }
}
