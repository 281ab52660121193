/*
 * Keeps one shared registry that maps each opened UsbDevice to its UsbSerialDevice and to the chip
 * driver behind it. openDevice checks permission, opens the connection, detects the chip and
 * builds its ChipEntity. It then claims every channel's interfaces, initializes the chip, seeds
 * per-channel state in SerialStateStore and ModemStateStore, and starts the read, dispatch,
 * replenish and per-channel write loops on a thread pool owned by that device. The other methods
 * look up that registry entry and forward GPIO, control-line, baud-rate and write calls to the
 * driver held in protocolHandler. openDevice must therefore succeed for a device before any of
 * them.
 */
package usb.serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.usb.channel.ThreadPoolRejectionHandler;

import cn.zenmerel.uartlib.base.gpio.GpioController;
import cn.zenmerel.uartlib.base.gpio.GpioDirection;
import cn.zenmerel.uartlib.base.gpio.GpioPinMap;
import cn.zenmerel.uartlib.chip.type.ChipType;

import driver.GpioDriver;
import driver.AbstractChannelState;

import model.ChipEntity;
import model.SerialEntry;

import zalderex.ChipDetector;
import zalderex.DriverFactory;

import usb.state.ModemStateStore;
import usb.state.SerialStateStore;

import app.util.FrameQueue;

import app.receiver.ConnectionListener;

import lorravo.UsbSerialDevice;
import lorravo.ReadDispatcher;
import lorravo.BulkWriteLoop;
import lorravo.BulkReadLoop;
import lorravo.RequestReplenisher;

import app.error.NoPermissionException;
import app.error.DeviceNotConnectedException;
import app.error.UartException;

/**
 * 管理所有的串口连接,的设备
 */

public final class UsbSerialManager {
    /**
     * Queried for permission before each open and handed to every new UsbSerialDevice, which opens
     * the raw connection through it.
     */
    public UsbManager usbManager;

    /**
     * Set to false when the singleton is created; nothing in this class ever sets it to true.
     */
    public boolean initialized;
    public ConnectionListener receiver;
    /**
     * Keyed by UsbDevice. An entry is added only at the very end of a successful openDevice, so a
     * failed open adds none. Every other method treats a missing entry as a device that is not
     * connected.
     */
    public HashMap<UsbDevice, UsbSerialDevice> connectedDevices;

    /**
     * Created lazily by getInstance; it is public and non-final, so code outside this class can
     * replace it.
     */
    public static UsbSerialManager instance;

    /**
     * Synchronized so concurrent first calls create only one manager; later calls return that same
     * object without building anything.
     */
    public static synchronized UsbSerialManager getInstance() {
        // usbManager starts null and must be set before openDevice.
        if (instance == null) {
            UsbSerialManager manager = new UsbSerialManager();
            manager.initialized = false;
            new AtomicInteger(110);
            manager.connectedDevices = new HashMap<>();
            new HashMap<>();
            instance = manager;
        }
        return instance;
    }

    /**
     * Fails with DeviceNotConnectedException if the device has no entry, and with a plain
     * Exception if the driver reports no GPIO support. Only after both checks is the pin index and
     * direction passed to the driver, together with the port's connection. The cast assumes
     * protocolHandler is a GpioDriver, as openDevice also does.
     */
    public final void configureGpio(final UsbDevice usbDevice, final int index, final GpioDirection dir) throws Exception{
        UsbSerialDevice port = this.connectedDevices.get(usbDevice);
        if (port == null) {
            throw new DeviceNotConnectedException("the usbDevice isn't connected");
        }
        GpioDriver gpioDriver = (GpioDriver) port.protocolHandler;
        if (!gpioDriver.isGpioSupported()) {
            throw new Exception("Not support GPIO!");
        }
        port = this.connectedDevices.get(usbDevice);
        if (port == null) {
            throw new DeviceNotConnectedException("the usbDevice isn't connected");
        }
        gpioDriver = (GpioDriver) port.protocolHandler;
        gpioDriver.setGpio(port.connection, index, dir);
    }

    /**
     * A second call for a device whose entry is already opened returns at once. Otherwise a fresh
     * UsbSerialDevice is built, and on success it replaces any earlier entry for the same device.
     * Each failure check after the connection opens closes that connection before throwing.
     */
    public final void openDevice(final UsbDevice usbDevice) throws UartException, NoPermissionException, DeviceNotConnectedException {
        if (this.usbManager == null) {
            throw new DeviceNotConnectedException("invoke method init() firstly in Application");
        }
        if (!this.usbManager.hasPermission(usbDevice)) {
            throw new NoPermissionException(String.format("No permission: %s", usbDevice.toString()));
        }
        boolean opened = false;
        UsbSerialDevice port = this.connectedDevices.get(usbDevice);
        if (port != null) {
            opened = port.opened;
        }
        if (opened) {
            return;
        }
        port = new UsbSerialDevice(this.usbManager, usbDevice);
        port.connection = port.usbManager.openDevice(port.device);
        if (port.connection == null) {
            throw new UartException("open device fail");
        }
        // Detection can yield null and driver creation can throw. Either case, or a driver that
        // builds no ChipEntity, leaves portConfig null; the connection is then closed and
        // UartException is thrown below.
        ChipType chipType = ChipDetector.detectChip(port.connection, port.device);
        ChipEntity portConfig;
        if (chipType != null) {
            chipType.getDescription();
            GpioDriver chipDriver;
            try {
                chipDriver = DriverFactory.createDriver(chipType);
            } catch (Exception e) {
                e.printStackTrace();
                chipDriver = null;
            }
            if (chipDriver != null) {
                // This driver instance only builds the ChipEntity. The chip type is copied into it
                // so that a second driver can be created from portConfig.chipType further down.
                portConfig = chipDriver.createChipInfo(port.device, chipType);
                if (portConfig != null) {
                    portConfig.chipType = chipType;
                }
            } else {
                portConfig = null;
            }
        } else {
            portConfig = null;
        }
        if (portConfig == null) {
            port.connection.close();
            throw new UartException("the chip contains incorrect interface or endpoint");
        }
        port.portConfig = portConfig;
        boolean result;
        // Each channel's optional interrupt interface is claimed before its bulk interface, with
        // force=true so a kernel driver is detached. The first failure closes the connection,
        // which releases the interfaces claimed before it, and throws.
        for (SerialEntry entry : portConfig.serialEntries) {
            if (entry.serialInterface != null) {
                result = port.connection.claimInterface(entry.serialInterface, true);
                if (!result) {
                    port.connection.close();
                    throw new UartException("claimInterface IntUsbInterface fail");
                }
            }
            result = port.connection.claimInterface(entry.bulkInterface, true);
            if (!result) {
                port.connection.close();
                throw new UartException("claimInterface BulkUsbInterface fail");
            }
        }

        // A new driver, separate from the one used for detection, becomes the port's protocol
        // handler. It receives the ChipEntity and the port's event listener before any chip
        // initialization runs.
        port.protocolHandler = (AbstractChannelState) DriverFactory.createDriver(port.portConfig.chipType);
        if (port.protocolHandler == null) {
            port.connection.close();
            throw new UartException("fail to get matched serial port!");
        }
        ((GpioDriver) port.protocolHandler).setChipInfo(port.portConfig);

        ((GpioDriver) port.protocolHandler).setListener(port.eventListener);

        // The GPIO pin tables are static fields of GpioController, so they are rebuilt on every
        // open and shared by all devices. Entries built with null carry no routes; the others use
        // either explicit PinRoute lists or createPinMaps with a count.
        GpioController.pinMaps = new GpioPinMap[26];
        GpioController.pinMaps[0] = new GpioPinMap(new GpioController.PinRoute[]{
                new GpioController.PinRoute(1, 1),
                new GpioController.PinRoute(1, 3),
                new GpioController.PinRoute(1, 2),
                new GpioController.PinRoute(1, 5),
                new GpioController.PinRoute(1, 0),
                new GpioController.PinRoute(1, 6),
                new GpioController.PinRoute(2, 1),
                new GpioController.PinRoute(2, 3),
                new GpioController.PinRoute(2, 2),
                new GpioController.PinRoute(2, 5),
                new GpioController.PinRoute(2, 0),
                new GpioController.PinRoute(2, 6)
        });
        GpioController.pinMaps[1] = new GpioPinMap(null);
        GpioController.pinMaps[2] = new GpioPinMap(null);
        GpioController.pinMaps[3] = new GpioPinMap(null);
        GpioController.pinMaps[4] = new GpioPinMap(null);
        GpioController.pinMaps[5] = new GpioPinMap(null);
        GpioController.pinMaps[6] = new GpioPinMap(GpioController.createPinMaps(12));
        GpioController.pinMaps[7] = new GpioPinMap(GpioController.createPinMaps(12));
        GpioController.pinMaps[8] = new GpioPinMap(GpioController.createPinMaps(16));
        GpioController.pinMaps[9] = new GpioPinMap(GpioController.createPinMaps(8));

        GpioController.pinMaps[10] = new GpioPinMap(new GpioController.PinRoute[]{
                new GpioController.PinRoute(3, 2),
                new GpioController.PinRoute(3, 3),
                new GpioController.PinRoute(1, 3),
                new GpioController.PinRoute(1, 2),
                new GpioController.PinRoute(1, 5),
                new GpioController.PinRoute(2, 4)
        });

        GpioController.pinMaps[11] = new GpioPinMap(new GpioController.PinRoute[]{
                new GpioController.PinRoute(1, 3),
                new GpioController.PinRoute(3, 3),
                new GpioController.PinRoute(3, 2),
                new GpioController.PinRoute(2, 4)
        });

        GpioController.pinMaps[12] = new GpioPinMap(new GpioController.PinRoute[]{
                new GpioController.PinRoute(2, 1),
                new GpioController.PinRoute(2, 7),
                new GpioController.PinRoute(2, 4),
                new GpioController.PinRoute(2, 6),
                new GpioController.PinRoute(2, 3)
        });

        GpioController.pinMaps[13] = new GpioPinMap(new GpioController.PinRoute[]{
                new GpioController.PinRoute(2, 3),
                new GpioController.PinRoute(2, 5),
                new GpioController.PinRoute(2, 1),
                new GpioController.PinRoute(2, 7),
                new GpioController.PinRoute(3, 0),
                new GpioController.PinRoute(2, 2)
        });

        GpioController.pinMaps[14] = new GpioPinMap(new GpioController.PinRoute[]{
                new GpioController.PinRoute(1, 3),
                new GpioController.PinRoute(1, 2),
                new GpioController.PinRoute(3, 2),
                new GpioController.PinRoute(2, 6),
                new GpioController.PinRoute(1, 0),
                new GpioController.PinRoute(1, 6),
                new GpioController.PinRoute(2, 3),
                new GpioController.PinRoute(2, 5),
                new GpioController.PinRoute(3, 0),
                new GpioController.PinRoute(2, 2),
                new GpioController.PinRoute(1, 5),
                new GpioController.PinRoute(2, 4)
        });

        GpioController.pinMaps[15] = new GpioPinMap(GpioController.createPinMaps(24));
        GpioController.pinMaps[16] = new GpioPinMap(null);
        GpioController.pinMaps[17] = new GpioPinMap(null);
        GpioController.pinMaps[18] = new GpioPinMap(GpioController.createPinMaps(14));
        GpioController.pinMaps[19] = new GpioPinMap(GpioController.createPinMaps(7));
        GpioController.pinMaps[20] = new GpioPinMap(GpioController.createPinMaps(24));
        GpioController.pinMaps[21] = new GpioPinMap(GpioController.createPinMaps(24));
        GpioController.pinMaps[22] = new GpioPinMap(GpioController.createPinMaps(24));
        GpioController.pinMaps[23] = new GpioPinMap(GpioController.createPinMaps(12));
        GpioController.pinMaps[24] = new GpioPinMap(GpioController.createPinMaps(12));
        GpioController.pinMaps[25] = new GpioPinMap(GpioController.createPinMaps(12));

        // currentPinMap is static too, so whichever openDevice call ran most recently sets it for
        // every device.
        GpioController.currentPinMap = new GpioPinMap(new GpioController.PinRoute[]{
                new GpioController.PinRoute(1, 3),
                new GpioController.PinRoute(1, 2),
                new GpioController.PinRoute(2, 6),
                new GpioController.PinRoute(2, 0),
                new GpioController.PinRoute(1, 0),
                new GpioController.PinRoute(1, 6),
                new GpioController.PinRoute(2, 3),
                new GpioController.PinRoute(2, 5),
                new GpioController.PinRoute(3, 0),
                new GpioController.PinRoute(2, 2),
                new GpioController.PinRoute(1, 5),
                new GpioController.PinRoute(2, 4)
        });

        // Chip init runs only after the interfaces are claimed and the driver has its ChipEntity
        // and event listener; if it fails, the connection is closed and the device is not added
        // to connectedDevices.
        if (!((GpioDriver) port.protocolHandler).initGpio(port.connection)) {
            port.connection.close();
            throw new UartException("init chip fail!");
        }

        // Defaults are written only when the device has no map yet, so values kept from an earlier
        // open of the same UsbDevice survive a reopen. With two serial entries the maps become
        // {0=0, 1=0} for modem values and {0=false, 1=false} for flow.
        int serialPortCount;
        SerialStateStore serialStateStore = SerialStateStore.getInstance();
        serialPortCount = port.portConfig.getSerialEntryCount();
        if (!serialStateStore.modemValues.containsKey(usbDevice)) {
            HashMap<Integer, Byte> modemStateMap = new HashMap<Integer, Byte>();
            for (int j = 0; j < serialPortCount; j++) {
                modemStateMap.put(j, (byte) 0);
            }
            serialStateStore.modemValues.put(usbDevice, modemStateMap);
        }
        if (!serialStateStore.flowValues.containsKey(usbDevice)) {
            HashMap<Integer, Boolean> flowStateMap = new HashMap<Integer, Boolean>();
            for (int idx = 0; idx < serialPortCount; idx++) {
                flowStateMap.put(idx, false);
            }
            serialStateStore.flowValues.put(usbDevice, flowStateMap);
        }

        // ModemStateStore gets the same treatment, with Integer modem values starting at 0x0000.
        // Both stores are keyed by channel index 0 to count-1, the same range that setDtr, setRts
        // and setBaudRate accept.
        ModemStateStore modemStateStore = ModemStateStore.getInstance();
        serialPortCount = port.portConfig.getSerialEntryCount();
        if (!modemStateStore.modems.containsKey(usbDevice)) {
            HashMap<Integer, Integer> modemStateMap = new HashMap<Integer, Integer>();
            for (int j = 0; j < serialPortCount; j++) {
                modemStateMap.put(j, 0x0000);
            }
            modemStateStore.modems.put(usbDevice, modemStateMap);
        }
        if (!modemStateStore.flows.containsKey(usbDevice)) {
            HashMap<Integer, Boolean> flowStateMap = new HashMap<Integer, Boolean>();
            for (int idx = 0; idx < serialPortCount; idx++) {
                flowStateMap.put(idx, false);
            }
            modemStateStore.flows.put(usbDevice, flowStateMap);
        }
        // Each channel gets its own 4194304-byte heap buffer and its own lock, keyed by the same
        // 0-based index as the state maps. Two channels therefore reserve 8388608 bytes of buffer.
        for (int idx = 0; idx < port.portConfig.getSerialEntryCount(); idx++) {
            final ByteBuffer buffer = ByteBuffer.allocate(4194304);
            port.readBuffers.put(idx, buffer);
        }
        //为每一个通道的读操作都创建锁
        for (int idx = 0; idx < port.portConfig.getSerialEntryCount(); idx++) {
            port.readLocks.put(idx, new Object());
        }
        // The core size of count+3 matches the tasks started below: one read loop, one dispatcher,
        // one replenisher and one writer per channel. With two channels, five core threads run
        // those five tasks. The queue holds 8 and the maximum is count+4; work beyond that goes to
        // ThreadPoolRejectionHandler.
        port.executor = new ThreadPoolExecutor(port.portConfig.getSerialEntryCount() + 3,
                port.portConfig.getSerialEntryCount() + 4,
                5L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue(8),
                Executors.defaultThreadFactory(),
                new ThreadPoolRejectionHandler(1));
        //创建BulkReadLoop线程
        // The read loop shares receiveQueue with the dispatcher and requestPool with the
        // replenisher, so all three loops belong to the same port.
        BulkReadLoop bulkReadLoop = new BulkReadLoop(port.portConfig.chipType, port.connection, port.receiveQueue, port.requestPool, port.portConfig.serialEntries);
        port.readLoop = bulkReadLoop;
        port.executor.execute(bulkReadLoop);
        //创建ReadDispatcher线程
        ReadDispatcher readDispatcher = new ReadDispatcher();
        // The dispatcher shares receiveQueue with the read loop and is given the port's
        // lineStatusListener. Its running flag and idle counter are set before it is submitted to
        // the pool.
        readDispatcher.running = true;
        readDispatcher.idleCount = 0;
        readDispatcher.receiveQueue = port.receiveQueue;
        readDispatcher.listener = port.lineStatusListener;
        port.readDispatcher = readDispatcher;
        port.executor.execute(port.readDispatcher);
        //创建RequestReplenisher线程
        RequestReplenisher requestReplenisher = new RequestReplenisher();
        requestReplenisher.pool = port.requestPool;
        requestReplenisher.running = true;
        requestReplenisher.idleCount = 0;
        port.requestReplenisher = requestReplenisher;
        port.executor.execute(port.requestReplenisher);
        //为每个写通道都创建线程
        for (SerialEntry serialEntryItem : port.portConfig.serialEntries) {
            // Each writer is bound to one channel's OUT endpoint. It is stored by serialId, not by
            // the 0-based index used for buffers, locks and state maps, so writer lookups must use
            // the channel's serialId.
            BulkWriteLoop bulkWriteLoop = new BulkWriteLoop(port.connection, serialEntryItem.outEndpoint);
            port.executor.execute(bulkWriteLoop);
            port.bulkWriters.put(serialEntryItem.serialId, bulkWriteLoop);
        }
        // opened and the registry entry are set last, after every loop has been submitted. Only a
        // fully started port is then visible to the other methods and to the early-return check at
        // the top.
        port.opened = true;
        this.connectedDevices.put(usbDevice, port);
    }

    /**
     * Unlike the other lookups, a missing entry raises UartException here. The listener is stored
     * as given and replaces any previous one; there is no null check.
     */
    public final void setListener(final UsbDevice usbDevice, final FrameQueue listener) throws UartException {
        final UsbSerialDevice port = this.connectedDevices.get(usbDevice);
        if (port == null) {
            throw new UartException("the device isn't connected");
        }
        port.dataListener = listener;
    }

    /**
     * Rejects channel indexes outside 0 to count-1 before calling the driver. With two channels,
     * index 2 fails with "the usbDevice only has 2 COM".
     */
    public final void setDtr(final UsbDevice usbDevice, final int serialIndex, final boolean onOff) throws UartException,DeviceNotConnectedException{
        UsbSerialDevice port = this.connectedDevices.get(usbDevice);
        if (port == null) {
            throw new DeviceNotConnectedException("the usbDevice isn't connected");
        }
        final int serialPortCount = port.portConfig.getSerialEntryCount();
        if (serialIndex < 0 || serialIndex >= serialPortCount) {
            throw new UartException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialPortCount));
        }
        GpioDriver gpioDriver = (GpioDriver) port.protocolHandler;
        gpioDriver.setDtr(port.connection, port.device, serialIndex, onOff);
    }

    /**
     * Uses the same lookup and index check as setDtr, then sets the RTS line of that channel
     * through the driver.
     */
    public final void setRts(final UsbDevice usbDevice, final int serialIndex, final boolean onOff) throws UartException,DeviceNotConnectedException {
        UsbSerialDevice port = this.connectedDevices.get(usbDevice);
        if (port == null) {
            throw new DeviceNotConnectedException("the usbDevice isn't connected");
        }
        final int serialPortCount = port.portConfig.getSerialEntryCount();
        if (serialIndex < 0 || serialIndex >= serialPortCount) {
            throw new UartException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialPortCount));
        }
        GpioDriver gpioDriver = (GpioDriver) port.protocolHandler;
        gpioDriver.setRts(port.connection, port.device, serialIndex, onOff);
    }

    /**
     * The baud rate is passed to the driver unchecked; only the device entry and the channel index
     * are validated here.
     */
    public final void setBaudRate(final UsbDevice usbDevice, final int serialIndex, final int baudRate) throws UartException,DeviceNotConnectedException {
        UsbSerialDevice port = this.connectedDevices.get(usbDevice);
        if (port == null) {
            throw new DeviceNotConnectedException("the usbDevice isn't connected");
        }
        final int serialPortCount = port.portConfig.getSerialEntryCount();
        if (serialIndex < 0 || serialIndex >= serialPortCount) {
            throw new UartException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialPortCount));
        }
        GpioDriver gpioDriver = (GpioDriver) port.protocolHandler;

        gpioDriver.setBaudRate(port.connection, port.device, serialIndex, baudRate);
    }

    /**
     * Only checks that the device has at least one channel; the driver sends up to length bytes
     * of data on channel 0.
     */
    public final void writeData(final int length, final UsbDevice usbDevice, final byte[] data) throws UartException,DeviceNotConnectedException {
        // Checks run in order: a registry entry, at least one serial entry, then a non-null
        // connection, and each failure raises its own exception. data and length go to the driver
        // as given, with no check that length fits within data.
        UsbSerialDevice portOpen;
        portOpen = connectedDevices.get(usbDevice);
        if(portOpen == null){
            throw new DeviceNotConnectedException("the usbDevice isn't connected");
        }
        int serialPortCount = portOpen.portConfig.getSerialEntryCount();
        if(serialPortCount <= 0){
            throw new UartException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialPortCount));
        }
        UsbDeviceConnection connection = portOpen.connection;
        if(connection == null){
            throw new UartException("the device isn't opened");
        }
        GpioDriver gpioDriver = (GpioDriver) portOpen.protocolHandler;
        gpioDriver.writeData(connection, data, length);
    }
}
