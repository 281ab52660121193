/*
 * Keeps a map from each connected UsbDevice to its UsbChannelManager, and getInstance lazily
 * creates one shared manager. usbManager must be set before connect(). connect() checks permission
 * and matches the device's vendor and product IDs to a ChipType. It then finds the interfaces and
 * endpoints laid out for that chip and claims them. On UART-capable chips it starts serial reader
 * and dispatch threads, and it wires the chip handle and SPI configurator. readGpio, spiTransfer,
 * getSpiConfig and applySpiConfig look up that channel and reuse its handle and configurator,
 * throwing DeviceNotReadyException for a device not in the map.
 */
package usbcontrol;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.usb.channel.ThreadPoolRejectionHandler;
import app.usb.channel.UsbChannelManager;
import app.usb.chip.BulkTransfer;
import app.usb.flags.ByteHolder;
import chip.connection.ChipHandle;
import chip.model.ChipEntity;
import chip.model.SerialEntry;
import chip.model.SpiEntry;
import chip.spi.SpiConfigurator;
import chipstate.ChipState;
import cn.zenmerel.ch347lib.chip.ChipModeCommands;
import cn.zenmerel.ch347lib.chip.ChipType;
import app.usb.config.HwStreamConfig;
import app.usb.config.ConfigFields;
import app.usb.exception.Ch347Exception;
import app.usb.exception.DeviceNotReadyException;
import app.usb.exception.OperationException;
import app.usb.exception.PermissionException;
import app.usb.exception.TransferException;
import request.RequestBuffer;
import usbcontext.ConnectionReceiver;
import usb.transfer.UsbDispatchThread;
import usb.transfer.UsbReadThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class UsbDeviceManager {
    /**
     * Set lazily by getInstance; the public constructor does not touch it.
     */
    public static UsbDeviceManager instance;

    /**
     * Must be assigned before connect(), which throws DeviceNotReadyException while it is null.
     */
    public UsbManager usbManager;
    public ConnectionReceiver receiver;
    /**
     * Raw map keyed by UsbDevice with UsbChannelManager values; only a connect() that passes every
     * step adds an entry, and every device method reads from it.
     */
    public final HashMap connectedDevices = new HashMap();

    public boolean initialized = false;

    public UsbDeviceManager() {
        new AtomicInteger(110);
    }

    /**
     * synchronized so two threads calling it first cannot each create an instance.
     */
    public static synchronized UsbDeviceManager getInstance() {
        if (instance == null) {
            instance = new UsbDeviceManager();
        }
        return instance;
    }

    /**
     * Reads eight GPIO levels in one bulk write/read round trip on the SPI endpoints and packs
     * them into one byte, pin i in bit i.
     */
    public final ByteHolder readGpio(UsbDevice usbDevice) throws DeviceNotReadyException, TransferException {
        UsbChannelManager managedDevice = (UsbChannelManager) connectedDevices.get(usbDevice);
        if (managedDevice == null) {
            throw new DeviceNotReadyException("the usbDevice isn't connected");
        }
        // Uses the handle filled in by connect() for every chip type.
        ChipHandle handle = managedDevice.chipHandle;
        // pinStates is all zero when copied into the request, so eight zero pin bytes are sent;
        // after the reply it holds the eight returned pin bytes.
        byte[] pinStates = new byte[128];
        byte[] request = new byte[128];
        byte[] response = new byte[128];
        // command 0xCC, payload length 8, followed by one byte per pin
        request[0] = -52;
        request[1] = 8;
        request[2] = 0;
        System.arraycopy(pinStates, 0, request, 3, 8);
        // Sends 11 bytes, the three header bytes plus the eight pin bytes.
        if (!BulkTransfer.writeBulk(handle.chip, handle.connection, handle.spiEntry.outEndpoint, request, 11)) {
            throw new TransferException("CH347GPIO bulk out fail#1");
        }
        // Only a non-positive count is treated as failure; a short positive read is accepted, and
        // the unread part of response stays zero.
        if (BulkTransfer.readBulk(handle.chip, handle.connection, handle.spiEntry.inEndpoint, response, 11) <= 0) {
            throw new TransferException("CH347GPIO bulk in fail#1");
        }
        // Pin bytes in the reply are taken from offset 3, the same layout as the request.
        System.arraycopy(response, 3, pinStates, 0, 8);
        // bit 0x40 of each returned pin byte sets the matching bit of the result
        byte gpioBits = 0;
        // Example: pin bytes 0x40, 0x00, 0x40 and five zeros set bits 0 and 2, giving 0x05; if
        // only pin 7 is set, the byte result is -128 because bit 7 is the sign bit.
        for (int i = 0; i < 8; i++) {
            if ((pinStates[i] & 0x40) != 0) {
                gpioBits |= 1 << i;
            }
        }
        ByteHolder result = new ByteHolder();
        result.value = gpioBits;
        return result;
    }

    /**
     * Opens, sets up and registers one device; a device already in the map is left as it is and
     * the call returns without doing anything. Checks run in order: usbManager set, permission
     * held, not yet connected.
     */
    public final void connect(UsbDevice usbDevice)
            throws DeviceNotReadyException, OperationException, PermissionException {
        if (usbManager == null) {
            throw new DeviceNotReadyException("invoke method init() firstly in Application");
        } else if (!usbManager.hasPermission(usbDevice)) {
            throw new PermissionException("No permission: " + usbDevice.toString());
        } else if (connectedDevices.containsKey(usbDevice)) {
        } else {
            UsbChannelManager channel = new UsbChannelManager(usbManager, usbDevice);
            // The connection is opened only when the channel reports openRequired; otherwise
            // deviceConnection is left as the channel set it.
            if (channel.openRequired && (channel.deviceConnection = usbManager.openDevice(usbDevice)) == null) {
                throw new OperationException("open device fail!");
            }
            //get mode of current device
            ChipType usbIdentifier = null;
            // The first ChipType whose vendor and product IDs both match is used; an unmatched
            // device closes the channel and fails.
            for (ChipType type : ChipType.values()) {
                if (usbDevice.getVendorId() == type.getVid() && usbDevice.getProductId() == type.getPid()) {
                    usbIdentifier = type;
                    break;
                }
            }
            ChipEntity chipEntity = null;
            if (usbIdentifier == null) {
                channel.close();
                throw new OperationException("init get chip type fail");
            }
            //get device info
            if (usbIdentifier == ChipType.CH347T_MODE_1 || usbIdentifier == ChipType.CH347T_MODE_3) {
                // CH347T modes 1 and 3: interface 0 gives the serial interrupt endpoint, interface
                // 1 the serial bulk in/out pair, and interface 2 the SPI bulk in/out pair.
                ArrayList<SerialEntry> serials = new ArrayList<>();
                SerialEntry serialEntry = new SerialEntry();
                SpiEntry spiEntry = new SpiEntry();
                for (int i = 0; i < usbDevice.getInterfaceCount(); ++i) {
                    UsbInterface iface = usbDevice.getInterface(i);
                    int epCount = iface.getEndpointCount();
                    int itfId = iface.getId();

                    for (int j = 0; j < epCount; ++j) {
                        UsbEndpoint endpoint = iface.getEndpoint(j);

                        // intInterface is recorded for any endpoint on interface 0, but
                        // intEndpoint only for an interrupt one.
                        if (itfId == 0) {
                            serialEntry.intInterface = iface;
                            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                serialEntry.intEndpoint = endpoint;
                            }
                        } else if (itfId == 1) {
                            // Endpoints that are not bulk on interfaces 1 and 2 are ignored and do
                            // not set the interface either.
                            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                serialEntry.primaryInterface = iface;
                                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                    serialEntry.inEndpoint = endpoint;
                                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    serialEntry.outEndpoint = endpoint;
                                }
                            }
                        } else if (itfId == 2) {
                            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                spiEntry.iface = iface;
                                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                    spiEntry.inEndpoint = endpoint;
                                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    spiEntry.outEndpoint = endpoint;
                                }
                            }
                        }
                    }
                }
                // A ChipEntity is built only when spiEntry reports complete and both serial bulk
                // endpoints were found; otherwise chipEntity stays null and connect fails below.
                if (spiEntry.isComplete() && serialEntry.outEndpoint != null && serialEntry.inEndpoint != null) {
                    serials.add(serialEntry);
                    ChipEntity entity = new ChipEntity();
                    entity.serialEntries = serials;
                    entity.spiEntry = spiEntry;
                    entity.chipType = usbIdentifier;
                    chipEntity = entity;
                }
            } else if (usbIdentifier == ChipType.CH347T_MODE_2) {
                // CH347T mode 2 uses interrupt endpoints for both roles: interface 0 carries
                // serial and interface 1 carries SPI, and no intInterface is set.
                ArrayList<SerialEntry> serials = new ArrayList<>();
                SerialEntry serialEntry = new SerialEntry();
                SpiEntry spiEntry = new SpiEntry();
                for (int i = 0; i < usbDevice.getInterfaceCount(); ++i) {
                    UsbInterface iface = usbDevice.getInterface(i);
                    int epCount = iface.getEndpointCount();
                    int itfId = iface.getId();
                    for (int j = 0; j < epCount; ++j) {
                        UsbEndpoint endpoint = iface.getEndpoint(j);

                        if (itfId == 0) {
                            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                serialEntry.primaryInterface = iface;
                                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                    serialEntry.inEndpoint = endpoint;
                                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    serialEntry.outEndpoint = endpoint;
                                }
                            }
                        } else if (itfId == 1) {
                            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                spiEntry.iface = iface;
                                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                    spiEntry.inEndpoint = endpoint;
                                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    spiEntry.outEndpoint = endpoint;
                                }
                            }
                        }
                    }
                }
                if (spiEntry.isComplete() && serialEntry.outEndpoint != null && serialEntry.inEndpoint != null) {
                    serials.add(serialEntry);
                    ChipEntity entity = new ChipEntity();
                    entity.serialEntries = serials;
                    entity.spiEntry = spiEntry;
                    entity.chipType = ChipType.CH347T_MODE_2;
                    chipEntity = entity;
                }
            } else if (usbIdentifier == ChipType.CH347F_MODE_1 || usbIdentifier == ChipType.CH339W) {
                if (usbIdentifier == ChipType.CH347F_MODE_1) {
                    // CH347F mode 1 builds no serial entry here; interface 4 supplies the SPI
                    // interface and its bulk in/out pair.
                    SpiEntry spiEntry = new SpiEntry();
                    for (int i = 0; i < usbDevice.getInterfaceCount(); ++i) {
                        UsbInterface iface = usbDevice.getInterface(i);
                        int epCount = iface.getEndpointCount();
                        int itfId = iface.getId();
                        for (int j = 0; j < epCount; ++j) {
                            UsbEndpoint endpoint = iface.getEndpoint(j);
                            if (itfId == 0x04) {
                                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                    // The interface is recorded only when an interrupt endpoint is
                                    // seen on interface 4; the bulk endpoints alone do not set it.
                                    spiEntry.iface = iface;
                                } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                        spiEntry.inEndpoint = endpoint;
                                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                        spiEntry.outEndpoint = endpoint;
                                    }
                                }
                            }
                        }
                    }
                    if (spiEntry.isComplete()) {
                        ChipEntity entity = new ChipEntity();
                        entity.spiEntry = spiEntry;
                        entity.chipType = ChipType.CH347F_MODE_1;
                        chipEntity = entity;
                    }
                } else if (usbIdentifier == ChipType.CH339W) {
                    // CH339W takes the SPI bulk in/out pair from interface 2; its interrupt
                    // endpoints are skipped.
                    SpiEntry spiEntry = new SpiEntry();
                    for (int i = 0; i < usbDevice.getInterfaceCount(); ++i) {
                        UsbInterface iface = usbDevice.getInterface(i);
                        int epCount = iface.getEndpointCount();
                        int itfId = iface.getId();
                        for (int j = 0; j < epCount; ++j) {
                            UsbEndpoint endpoint = iface.getEndpoint(j);
                            if (itfId == 2) {
                                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                    spiEntry.iface = iface;
                                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                        spiEntry.inEndpoint = endpoint;
                                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                        spiEntry.outEndpoint = endpoint;
                                    }
                                } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {

                                }
                            }
                        }
                    }
                    if (spiEntry.isComplete()) {
                        ChipEntity entity = new ChipEntity();
                        entity.spiEntry = spiEntry;
                        entity.chipType = ChipType.CH339W;
                        chipEntity = entity;
                    }
                }
            } else if (usbIdentifier == ChipType.CHIP_CH346C_M0_M1) {
                // CH346C uses the same layout as CH339W: the SPI bulk pair on interface 2, with
                // interrupt endpoints skipped.
                SpiEntry spiEntry = new SpiEntry();
                for (int i = 0; i < usbDevice.getInterfaceCount(); ++i) {
                    UsbInterface iface = usbDevice.getInterface(i);
                    int epCount = iface.getEndpointCount();
                    int itfId = iface.getId();
                    for (int j = 0; j < epCount; ++j) {
                        UsbEndpoint endpoint = iface.getEndpoint(j);
                        if (itfId == 2) {
                            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                spiEntry.iface = iface;
                                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                    spiEntry.inEndpoint = endpoint;
                                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    spiEntry.outEndpoint = endpoint;
                                }
                            } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {

                            }
                        }
                    }
                }
                if (spiEntry.isComplete()) {
                    ChipEntity entity = new ChipEntity();
                    entity.spiEntry = spiEntry;
                    entity.chipType = ChipType.CHIP_CH346C_M0_M1;
                    chipEntity = entity;
                }
            }

            // The result is stored before the null check; a failed connect closes the channel it
            // drops.
            channel.chipEntity = chipEntity;
            if (chipEntity == null) {
                channel.close();
                throw new OperationException("get chipEntity fail");
            }

            //claim interface and bind endpoint
            if (usbIdentifier.isSupportUART()) {
                // One serial flag per port, all starting at 0 under keys 0 to count-1, is added
                // only if the registry has no entry for this device yet.
                int serialCount = usbIdentifier.getSerialCount();
                if (!channel.chipRegistry.serialFlags.containsKey(usbDevice)) {
                    HashMap flags = new HashMap();
                    for (int i = 0; i < serialCount; i++) {
                        flags.put(i, (byte) 0);
                    }
                    channel.chipRegistry.serialFlags.put(usbDevice, flags);
                }
                // For each serial entry, the interrupt interface, when one was found, is claimed
                // before the data interface. In mode 2 it is null, so only primaryInterface is
                // claimed. Any failed claim closes the channel and throws.
                for (SerialEntry item : channel.chipEntity.serialEntries) {
                    if (item.intInterface != null) {
                        if (!channel.deviceConnection.claimInterface(item.intInterface, true)) {
                            channel.close();
                            throw new OperationException("claim serial IntUsbInterface fail");
                        }
                    }
                    if (!channel.deviceConnection.claimInterface(item.primaryInterface, true)) {
                        channel.close();
                        throw new OperationException("claim serial BulkUsbInterface fail");
                    }
                }

                // Fixed pool of two readers per serial port plus one dispatcher, with eight queued
                // tasks allowed beyond that; for example, a serial count of 1 gives 3 threads.
                channel.executor = new ThreadPoolExecutor(usbIdentifier.getSerialCount() * 2 + 1, usbIdentifier.getSerialCount() * 2 + 1, 5L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8), Executors.defaultThreadFactory(), new ThreadPoolRejectionHandler(0));
                for (SerialEntry item : channel.chipEntity.serialEntries) {
                    if (item.intEndpoint != null) {
                        UsbReadThread intReadThread = new UsbReadThread(channel.deviceConnection, item.intEndpoint, false);
                        // Reader keys join a type and an index that is always 0 here, giving "INT
                        // 0" and "BULK 0".
                        channel.readThreads.put(String.format(Locale.US, "%s %d", "INT", 0), intReadThread);
                        channel.executor.execute(intReadThread);
                    }
                    // Every serial entry gets a bulk reader on its in endpoint, whether or not it
                    // has an interrupt reader.
                    UsbReadThread usbReadThread = new UsbReadThread(channel.deviceConnection, item.inEndpoint, true);
                    channel.readThreads.put(String.format(Locale.US, "%s %d", "BULK", 0), usbReadThread);
                    channel.executor.execute(usbReadThread);
                }
                // The dispatcher is given the channel's dispatcher as its session and marked
                // running before it is submitted to the pool.
                UsbDispatchThread usbDispatchThread = new UsbDispatchThread();
                channel.dispatchThread = usbDispatchThread;
                usbDispatchThread.session = channel.dispatcher;
                channel.dispatchThread.running = true;
                channel.executor.execute(channel.dispatchThread);
            }
            if (channel.chipEntity.spiEntry != null) {
                // With force=true; if this fails the serial readers already started are stopped
                // with the connection, and the device stays out of the map.
                if (!channel.deviceConnection.claimInterface(channel.chipEntity.spiEntry.iface, true)) {
                    channel.close();
                    throw new OperationException("claim SPI BulkUsbInterface fail");
                }
            }
            //init port
            if (usbIdentifier == ChipType.CHIP_CH346C_M0_M1) {
                // CH346C skips the chip-info query. It gets a ChipState whose RequestBuffer reads
                // from the SPI in endpoint with empty request and buffer maps, plus the shared
                // chip handle.
                ChipEntity chip = channel.chipEntity;
                UsbDeviceConnection usbDeviceConnection = channel.deviceConnection;
                ChipState chipState = channel.chipState;
                chipState.chip = usbIdentifier;

                chipState.interfaces = chip.spiEntry;
                UsbEndpoint inEndpoint = chipState.interfaces.inEndpoint;

                RequestBuffer buf = new RequestBuffer();
                buf.endpoint = inEndpoint;
                buf.connection = usbDeviceConnection;
                buf.active = true;
                buf.requests = new HashMap();
                buf.buffers = new HashMap();
                chipState.spiPort = buf;
                inEndpoint = chipState.interfaces.inEndpoint;
                // readGpio and spiTransfer use the same SPI endpoints through this handle.
                channel.chipHandle.connection = usbDeviceConnection;
                channel.chipHandle.chip = usbIdentifier;
                channel.chipHandle.spiEntry = chip.spiEntry;
            } else {
                // The other chips must answer the info query over the SPI endpoints; a null reply
                // closes the channel and fails the connect.
                ChipEntity entity = channel.chipEntity;
                UsbDeviceConnection usbDeviceConnection = channel.deviceConnection;
                byte[] chipInformation = ChipModeCommands.readChipInfo(entity.chipType, usbDeviceConnection, entity.spiEntry.outEndpoint, entity.spiEntry.inEndpoint, (byte) 0);
                if (chipInformation == null) {
                    channel.close();
                    throw new OperationException("init chip fail");
                }
                // little-endian 16-bit value from the first two bytes
                channel.chipEntity.cfg.version = (short) (chipInformation[1] << 8 | (chipInformation[0] & 0xFF));

                // The handle serves readGpio and spiTransfer, while the configurator, bound to the
                // same connection and endpoints, serves getSpiConfig and applySpiConfig.
                ChipHandle handle = channel.chipHandle;
                handle.connection = channel.deviceConnection;
                handle.chip = usbIdentifier;
                handle.spiEntry = channel.chipEntity.spiEntry;

                ChipEntity spiChipEntity = channel.chipEntity;
                SpiConfigurator spiConfigurator = channel.spiConfigurator;
                spiConfigurator.chipEntity = spiChipEntity;
                spiConfigurator.connection = channel.deviceConnection;
                spiConfigurator.chip = usbIdentifier;
                spiConfigurator.spiEntry = spiChipEntity.spiEntry;
            }
            // Reached only after every step succeeded, so a device whose setup failed is never
            // added to the map.
            connectedDevices.put(usbDevice, channel);
        }
    }

    /**
     * Shared lookup for the SPI methods below; throws instead of returning null for an
     * unregistered device.
     */
    private UsbChannelManager channelOf(UsbDevice usbDevice) throws DeviceNotReadyException {
        UsbChannelManager channel = (UsbChannelManager) connectedDevices.get(usbDevice);
        if (channel == null) {
            throw new DeviceNotReadyException("the usbDevice isn't connected");
        }
        return channel;
    }

    /**
     * Sends len bytes of buf on the SPI bulk endpoints and reads as many back into buf; false when
     * either transfer falls short.
     */
    public final boolean spiTransfer(int len, UsbDevice usbDevice, byte[] buf) throws DeviceNotReadyException {
        ChipHandle handle = channelOf(usbDevice).chipHandle;
        // && skips the read when the write fails. The read reuses buf, so the sent bytes are
        // overwritten by the reply, and it must return exactly len to count as success.
        return BulkTransfer.writeBulk(handle.chip, handle.connection, handle.spiEntry.outEndpoint, buf, len)
                && BulkTransfer.readBulk(handle.chip, handle.connection, handle.spiEntry.inEndpoint, buf, len) == len;
    }

    /**
     * Reads the SPI settings block from the chip and returns the device's SPI config with the
     * chip's mode in it.
     */
    public final ConfigFields getSpiConfig(UsbDevice usbDevice) throws DeviceNotReadyException, Ch347Exception {
        UsbChannelManager channel = channelOf(usbDevice);
        // Any Ch347Exception from reading the block reaches the caller, and the stored config is
        // then left unchanged.
        HwStreamConfig block = channel.spiConfigurator.getHwStreamCfg();
        // The stored config object itself is returned with only its mode refreshed, so a caller's
        // later edits to it change the device's stored config directly.
        ConfigFields fields = channel.chipEntity.cfg.container.config;
        fields.mode = block.mode;
        return fields;
    }

    /** Keeps fields as the device's SPI config and sends its mode to the chip. */
    public final boolean applySpiConfig(UsbDevice usbDevice, ConfigFields fields) throws DeviceNotReadyException {
        UsbChannelManager channel = channelOf(usbDevice);
        // The config is stored before the mode is sent, so it stays stored even when
        // configureSpiMode returns false.
        channel.chipEntity.cfg.container.config = fields;
        return channel.spiConfigurator.configureSpiMode(fields.mode);
    }
}
