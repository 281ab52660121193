/*
 * Maps a USB endpoint back to the serialId of the SerialEntry in a ChipEntity that holds it,
 * comparing endpoint numbers only, not interfaces.
 */
package zalderex;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import model.ChipEntity;
import model.SerialEntry;

import java.util.ArrayList;

public class EndpointMatcher {

    /**
     * OUT endpoints are matched against each entry's bulk out endpoint, and IN endpoints against
     * its bulk in endpoint and then its interrupt endpoint. The first entry in list order wins,
     * and -1 means no entry matched. For example, with the two CH346C mode-2 entries, an IN
     * endpoint numbered 4 misses entry 0 and returns 1.
     */
    public static int findInterfaceIndex(ChipEntity config, UsbEndpoint endpoint) {
        int result = -1;
        int endpointNo = endpoint.getEndpointNumber();
        int direction = endpoint.getDirection();

        ArrayList<SerialEntry> serialEntries = config.serialEntries;

        for (SerialEntry serialEntry : serialEntries) {
            UsbEndpoint inEp = serialEntry.inEndpoint;
            UsbEndpoint outEp = serialEntry.outEndpoint;
            UsbEndpoint interruptEp = serialEntry.interruptEndpoint;
            int interfaceIndex = serialEntry.serialId;

            // The bulk endpoint for this direction is dereferenced without a null check, so every
            // entry must have it set.
            if (direction == UsbConstants.USB_DIR_OUT) { // write
                if (endpointNo == outEp.getEndpointNumber())
                    return interfaceIndex;
            } else if (direction == UsbConstants.USB_DIR_IN) { // read
                if (endpointNo == inEp.getEndpointNumber())
                    return interfaceIndex;
            }

            // The interrupt endpoint is optional; entries without one skip this test.
            if (interruptEp != null) {
                if (direction == UsbConstants.USB_DIR_IN) { // read
                    if (endpointNo == interruptEp.getEndpointNumber())
                        return interfaceIndex;
                }
            }
        }

        return result;
    }
}
