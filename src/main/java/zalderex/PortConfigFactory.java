/*
 * Builds a ChipEntity for a USB device by grouping its interfaces and endpoints into one
 * SerialEntry per serial port, with the grouping rule chosen by chip type. CH341 uses interface 0
 * alone. The CH346C modes match fixed endpoint numbers across all interfaces. All other types pair
 * interfaces by ID, with even IDs supplying the interrupt endpoint and odd IDs the bulk endpoints.
 * Every branch ends the same way: if any entry fails isComplete the method returns null, otherwise
 * the device and its entries go into a new ChipEntity that EndpointMatcher later reads to map
 * endpoints back to ports.
 */
package zalderex;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import model.ChipEntity;
import model.SerialEntry;
import cn.zenmerel.uartlib.chip.type.ChipType;

import java.util.ArrayList;

public class PortConfigFactory {

    /**
     * A null chipType, or any type without a dedicated branch, falls through to the generic
     * paired-interface layout at the end.
     */
    public static ChipEntity buildConfig(UsbDevice device, ChipType chipType) {
        if (chipType == ChipType.CHIP_CH341) {
            // 首先创建串口的实例
            ArrayList<SerialEntry> serialEntries = new ArrayList<>();
            serialEntries.add(new SerialEntry(0));
            {
                // Only the first interface is scanned, giving exactly one port with serialId 0;
                // serialInterface and bulkInterface both end up pointing at this same interface.
                UsbInterface serialInterface = device.getInterface(0);
                int numEndpoints = serialInterface.getEndpointCount();

                SerialEntry serialEntry = serialEntries.get(0);

                for (int j = 0; j < numEndpoints; j++) {
                    UsbEndpoint endpoint = serialInterface.getEndpoint(j);
                    // An interrupt OUT endpoint still sets serialInterface but is not kept; only
                    // an IN one becomes interruptEndpoint.
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {  // 中断传输
                        serialEntry.serialInterface = serialInterface;

                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {   // read
                            serialEntry.interruptEndpoint = endpoint;
                        }
                    } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {   // 大量传输
                        serialEntry.bulkInterface = serialInterface;
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {   // read
                            serialEntry.inEndpoint = endpoint;
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {   // write
                            serialEntry.outEndpoint = endpoint;
                        }
                    }
                }
            }

            // The list holds one entry here, so the device is rejected exactly when that entry is
            // incomplete.
            for (SerialEntry serialEntry : serialEntries) {
                if (serialEntry.isComplete() == false) {
                    return null;
                }
            }

            ChipEntity config = new ChipEntity();
            config.device = device;
            config.serialEntries = serialEntries;
            return config;
        } else if (chipType == ChipType.CHIP_CH346C_M0 || chipType == ChipType.CHIP_CH346C_M1) {
            // Both of these modes give one port. Every interface is searched for an interrupt
            // endpoint numbered 1 and bulk endpoints numbered 2; if several interfaces carry them,
            // the last one scanned wins.
            int numInterfaces = device.getInterfaceCount();
            SerialEntry serialEntry = new SerialEntry(0);

            for (int i = 0; i < numInterfaces; i++) {
                UsbInterface serialInterface = device.getInterface(i);
                int numEndpoints = serialInterface.getEndpointCount();

                for (int j = 0; j < numEndpoints; j++) {
                    UsbEndpoint endpoint = serialInterface.getEndpoint(j);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && endpoint.getEndpointNumber() == 1) {  // 中断传输
                        serialEntry.serialInterface = serialInterface;
                        serialEntry.interruptEndpoint = endpoint;
                    }
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getEndpointNumber() == 2) {   // 大量传输
                        serialEntry.bulkInterface = serialInterface;
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {   // read
                            serialEntry.inEndpoint = endpoint;
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {   // write
                            serialEntry.outEndpoint = endpoint;
                        }
                    }
                }
            }

            ArrayList<SerialEntry> serialEntries = new ArrayList<>();
            serialEntries.add(serialEntry);

            for (SerialEntry serialEntry1 : serialEntries) {
                if (serialEntry.isComplete() == false) {
                    return null;
                }
            }

            ChipEntity config = new ChipEntity();
            config.device = device;
            config.serialEntries = serialEntries;
            return config;
        } else if (chipType == ChipType.CHIP_CH346C_M2) {
            // Mode 2 exposes two ports, told apart by endpoint number in whichever interface they
            // appear. Interrupt 1 and bulk 2 go to serialId 0; interrupt 3 and bulk 4 go to
            // serialId 1.
            int numInterfaces = device.getInterfaceCount();
            SerialEntry serialEntry1 = new SerialEntry(0);
            SerialEntry serialEntry2 = new SerialEntry(1);

            for (int i = 0; i < numInterfaces; i++) {
                UsbInterface serialInterface = device.getInterface(i);
                int numEndpoints = serialInterface.getEndpointCount();

                for (int j = 0; j < numEndpoints; j++) {
                    UsbEndpoint endpoint = serialInterface.getEndpoint(j);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && endpoint.getEndpointNumber() == 1) {  // 中断传输
                        serialEntry1.serialInterface = serialInterface;
                        serialEntry1.interruptEndpoint = endpoint;
                    }
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getEndpointNumber() == 2) {   // 大量传输
                        serialEntry1.bulkInterface = serialInterface;
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {   // read
                            serialEntry1.inEndpoint = endpoint;
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {   // write
                            serialEntry1.outEndpoint = endpoint;
                        }
                    }
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && endpoint.getEndpointNumber() == 3) {  // 中断传输
                        serialEntry2.serialInterface = serialInterface;
                        serialEntry2.interruptEndpoint = endpoint;
                    }
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getEndpointNumber() == 4) {   // 大量传输
                        serialEntry2.bulkInterface = serialInterface;
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {   // read
                            serialEntry2.inEndpoint = endpoint;
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {   // write
                            serialEntry2.outEndpoint = endpoint;
                        }
                    }
                }
            }

            ArrayList<SerialEntry> serialEntries = new ArrayList<>();
            serialEntries.add(serialEntry1);
            serialEntries.add(serialEntry2);

            // Either port missing an endpoint rejects the whole device rather than returning one
            // usable port.
            for (SerialEntry serialEntry : serialEntries) {
                if (serialEntry.isComplete() == false) {
                    return null;
                }
            }

            ChipEntity config = new ChipEntity();
            config.device = device;
            config.serialEntries = serialEntries;
            return config;
        } else if (chipType == ChipType.CHIP_CH347TF || chipType == ChipType.CHIP_CH339W) {
            ArrayList<SerialEntry> serialEntries = new ArrayList<>();
            // Integer division drops an odd trailing interface; for example, 5 interfaces give 2
            // ports, and only indices 0 to 3 are scanned. With 0 or 1 interface there are no
            // ports, the completeness loop passes, and a config with an empty list is returned.
            int portCount = device.getInterfaceCount() / 2;
            for (int i = 0; i < portCount; i++) {
                serialEntries.add(new SerialEntry(i));
            }

            // 只处理成对的接口
            for (int i = 0; i < portCount * 2; i++) {
                UsbInterface serialInterface = device.getInterface(i);
                int numEndpoints = serialInterface.getEndpointCount();
                // The port comes from the interface ID, not from the loop index, so IDs must run
                // from 0 to twice portCount minus 1. An ID at or past that limit makes
                // serialEntries.get throw IndexOutOfBoundsException. For example, ID 3 selects
                // port 1, odd half.
                int id = serialInterface.getId();
                int serialId = id / 2;
                int interfaceMod = id % 2;    //协议口0， 数据口1

                SerialEntry serialEntry = serialEntries.get(serialId);

                // An even ID is the first half of a pair and contributes only an interrupt IN
                // endpoint; any bulk endpoints on it are ignored. An odd ID contributes the bulk
                // in and out endpoints.
                if (interfaceMod == 0) {    //中断传输

                    for (int j = 0; j < numEndpoints; j++) {
                        UsbEndpoint endpoint = serialInterface.getEndpoint(j);
                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {  // 中断传输
                            serialEntry.serialInterface = serialInterface;
                            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {   // read
                                serialEntry.interruptEndpoint = endpoint;
                            }
                        }
                    }
                } else {    //大量传输
                    for (int j = 0; j < numEndpoints; j++) {
                        UsbEndpoint endpoint = serialInterface.getEndpoint(j);
                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {                  // Bulk传输.
                            serialEntry.bulkInterface = serialInterface;
                            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {   // read
                                serialEntry.inEndpoint = endpoint;
                            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {   // write
                                serialEntry.outEndpoint = endpoint;
                            }
                        }
                    }
                }
            }

            for (SerialEntry serialEntry : serialEntries) {
                if (serialEntry.isComplete() == false) {
                    return null;
                }
            }

            ChipEntity config = new ChipEntity();
            config.device = device;
            config.serialEntries = serialEntries;
            return config;
        } else {
            // The generic layout uses the same ID pairing as the branch above. The difference is
            // that an odd interface count rejects the device outright instead of dropping the last
            // interface.
            ArrayList<SerialEntry> serialEntries = new ArrayList<>();
            int interfaceCount = device.getInterfaceCount();
            if (interfaceCount % 2 != 0) {
                return null;
            }
            // For example, 4 interfaces with IDs 0 to 3 give ports 0 and 1, and IDs 2 and 3 fill
            // port 1's interrupt and bulk endpoints. Zero interfaces pass the parity check and
            // yield a config with no ports.
            int portCount = interfaceCount / 2;
            for (int i = 0; i < portCount; i++) {
                serialEntries.add(new SerialEntry(i));
            }

            for (int i = 0; i < interfaceCount; i++) {
                UsbInterface serialInterface = device.getInterface(i);
                int numEndpoints = serialInterface.getEndpointCount();
                int id = serialInterface.getId();
                // An ID equal to interfaceCount or above gives a serialId past the list end, so
                // the get below throws IndexOutOfBoundsException.
                int serialId = id / 2;
                int interfaceMod = id % 2;    //协议口0， 数据口1

                SerialEntry serialEntry = serialEntries.get(serialId);

                if (interfaceMod == 0) {    //中断传输

                    for (int j = 0; j < numEndpoints; j++) {
                        UsbEndpoint endpoint = serialInterface.getEndpoint(j);
                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {  // 中断传输
                            serialEntry.serialInterface = serialInterface;
                            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {   // read
                                serialEntry.interruptEndpoint = endpoint;
                            }
                        }
                    }
                } else {    //大量传输
                    for (int j = 0; j < numEndpoints; j++) {
                        UsbEndpoint endpoint = serialInterface.getEndpoint(j);
                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {                  // Bulk传输.
                            serialEntry.bulkInterface = serialInterface;
                            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {   // read
                                serialEntry.inEndpoint = endpoint;
                            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {   // write
                                serialEntry.outEndpoint = endpoint;
                            }
                        }
                    }
                }
            }

            // Any port missing an endpoint makes the method return null instead of a partial
            // config.
            for (SerialEntry serialEntry : serialEntries) {
                if (serialEntry.isComplete() == false) {
                    return null;
                }
            }

            ChipEntity config = new ChipEntity();
            config.device = device;
            config.serialEntries = serialEntries;
            return config;
        }
    }
}
