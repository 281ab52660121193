package com.talberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.talberex.qgbftoy.App;

import app.error.UartException;
import app.usb.channel.UsbChannelManager;
import app.usb.exception.OperationException;
import chip.model.ChipEntity;
import cn.zenmerel.uartlib.base.gpio.GpioController;
import cn.zenmerel.uartlib.base.gpio.GpioDirection;
import cn.zenmerel.uartlib.chip.type.ChipType;
import driver.Ch346cGpioDriver;
import driver.Ch9114GpioDriver;
import driver.GpioDriver;
import lorravo.BulkReadLoop;
import lorravo.ReadDispatcher;
import lorravo.RequestReplenisher;
import lorravo.UsbSerialDevice;
import model.SerialEntry;
import stubs.module.ModuleDevice;
import usb.serial.UsbSerialManager;
import usb.state.SerialStateStore;
import usb.transfer.UsbDispatchThread;
import usbcontrol.UsbDeviceManager;
import zalderex.ChipDetector;

/** The two USB chip managers as App starts them, and their receivers. */
@RunWith(RobolectricTestRunner.class)
public class UsbLibrariesTest {
    /**
     * The managers' receivers are registered for this action as well as for attach and detach. The
     * permission broadcast below is sent under it.
     */
    private static final String PERMISSION = "cn.zenmerel.uartlib.permission";
    private App app;

    @Before
    public void setUp() {
        // Robolectric builds the manifest's application class anew for each test, so the cast
        // holds.
        app = (App) RuntimeEnvironment.getApplication();
        // The managers are process singletons: an App of an earlier test in this JVM holds their
        // receivers. Start them anew for this test's App, as a new process would.
        if (receivers(UsbManager.ACTION_USB_DEVICE_DETACHED).isEmpty()) {
            UsbSerialManager.instance = null;
            UsbDeviceManager.instance = null;
            app.onCreate();
        }
    }

    private List<BroadcastReceiver> receivers(String action) {
        return shadowOf(app).getReceiversForIntent(new Intent(action));
    }

    /**
     * "permission" is the key behind UsbManager.EXTRA_PERMISSION_GRANTED, so a permission
     * broadcast reads as granted.
     */
    private void broadcast(String action, UsbDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device).putExtra("permission", true));
        // Receivers run on the main looper, so idling it delivers the broadcast before the caller
        // asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void managersStartAndReceiversCloseADetachedPort() throws Exception {
        UsbSerialManager uart = UsbSerialManager.getInstance();
        UsbDeviceManager ch347 = UsbDeviceManager.getInstance();
        assertTrue(uart.initialized && ch347.initialized);
        assertNotNull(uart.usbManager);
        assertNotNull(ch347.usbManager);
        for (String action : new String[]{UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.ACTION_USB_DEVICE_DETACHED, PERMISSION}) {
            List<BroadcastReceiver> found = receivers(action);
            assertTrue(action, found.contains(uart.receiver) && found.contains(ch347.receiver));
        }
        assertSame(uart, uart.receiver.manager);
        assertSame(ch347, ch347.receiver.manager);

        // The device is listed with permission, so the managers' permission checks pass for it.
        UsbDevice device = ModuleDevice.attach(app, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        broadcast(PERMISSION, device);
        // openDevice refuses the stand-in (one interface without the interrupt endpoint a CH34x
        // port needs), so both managers get an open port as their open paths leave it.
        UsbSerialDevice port = new UsbSerialDevice(uart.usbManager, device);
        port.connection = uart.usbManager.openDevice(device);
        port.readLoop = new BulkReadLoop(ChipType.CHIP_CH341, port.connection, port.receiveQueue, port.requestPool, new ArrayList());
        port.readDispatcher = new ReadDispatcher();
        // These flags are set as a running port would have them. The asserts after the detach then
        // show that the receivers cleared them.
        port.readDispatcher.running = true;
        port.requestReplenisher = new RequestReplenisher();
        port.opened = true;
        uart.connectedDevices.put(device, port);
        // This entry exists only so that its removal on detach can be checked.
        SerialStateStore.getInstance().modemValues.put(device, new HashMap<>());
        UsbChannelManager channel = new UsbChannelManager(ch347.usbManager, device);
        channel.deviceConnection = ch347.usbManager.openDevice(device);
        channel.chipEntity = new ChipEntity();
        channel.dispatchThread = new UsbDispatchThread();
        channel.dispatchThread.running = true;
        ch347.connectedDevices.put(device, channel);

        // The system's detach intent carries its own copy of the device.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, ModuleDevice.build());
        assertFalse(port.opened || port.readLoop.ready || port.readDispatcher.running);
        assertNull(uart.connectedDevices.get(device));
        assertFalse(SerialStateStore.getInstance().modemValues.containsKey(device));
        assertFalse(channel.dispatchThread.running);
        assertFalse(ch347.connectedDevices.containsKey(device));
    }

    /** A connection that answers every control read with reply, keeps control writes and refuses claims. */
    private static final class FakeConnection extends UsbDeviceConnection {
        final byte[] reply;
        final List<int[]> controlWrites = new ArrayList<>();
        boolean closed;

        FakeConnection(byte[] reply) {
            super(ModuleDevice.build());
            this.reply = reply;
        }

        @Override
        public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // A null buffer is a write without a data stage. It is kept as [request, value, index]
            // for the asserts.
            if (buffer == null) {
                controlWrites.add(new int[]{request & 0xff, value, index});
                return 0;
            }
            // A read longer than reply throws ArrayIndexOutOfBoundsException.
            System.arraycopy(reply, 0, buffer, 0, length);
            return length;
        }

        @Override
        public boolean claimInterface(UsbInterface intf, boolean force) {
            // Every claim fails, so open paths that claim an interface reach their failure branch.
            return false;
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    private static model.ChipEntity chip(ChipType type, UsbDevice device) {
        model.ChipEntity chip = new model.ChipEntity();
        chip.chipType = type;
        chip.device = device;
        // A mutable list with one entry, port 0.
        chip.serialEntries = new ArrayList<>(List.of(new SerialEntry(0)));
        return chip;
    }

    @Test
    public void gpioDriversSetALowPinAndConfigureInitializedPorts() throws Exception {
        // Every group reads back its first pin high as an output; only GPIO 0 is set low.
        FakeConnection connection = new FakeConnection(new byte[]{0, 1, 0, 1, 0, 0, 0, 0});
        UsbDevice device = ModuleDevice.build();
        assertTrue(GpioController.enableGpio(connection, chip(ChipType.CHIP_CH9104L, device), 0, false, GpioDirection.OUT));
        assertEquals(0, connection.controlWrites.get(0)[2] & 0xff);
        assertEquals(1, connection.controlWrites.get(1)[2] & 0xff);

        SerialStateStore store = SerialStateStore.getInstance();
        store.modemValues.put(device, new HashMap<>(Map.of(0, (byte) 0)));
        store.flowValues.put(device, new HashMap<>(Map.of(0, false)));
        for (GpioDriver driver : new GpioDriver[]{new Ch346cGpioDriver(), new Ch9114GpioDriver()}) {
            driver.setChipInfo(chip(ChipType.CHIP_CH9114L, device));
            assertFalse(driver.setBaudRate(connection, device, 0, 115200));
            driver.initGpio(connection);
            assertTrue(driver.setBaudRate(connection, device, 0, 115200));
        }
        // The store is process-wide, so leaving these entries would carry them into later tests.
        store.modemValues.remove(device);
        store.flowValues.remove(device);
    }

    /** A UsbManager that grants every device and opens each on a new FakeConnection, kept in opened[0]. */
    private UsbManager fakeManager(FakeConnection[] opened) {
        // This manager is built on a null service, so any method not overridden here fails on that
        // service.
        return new UsbManager(app, null) {
            @Override
            public boolean hasPermission(UsbDevice device) {
                return true;
            }

            @Override
            public UsbDeviceConnection openDevice(UsbDevice device) {
                // Each open replaces opened[0], so only the latest connection is checked.
                return opened[0] = new FakeConnection(new byte[8]);
            }
        };
    }

    @Test
    public void failedOpenClosesTheConnection() {
        FakeConnection[] opened = new FakeConnection[1];
        // A fresh manager with its own map, not the singleton, so the singleton's ports stay
        // untouched.
        UsbSerialManager manager = new UsbSerialManager();
        manager.connectedDevices = new HashMap<>();
        manager.usbManager = fakeManager(opened);
        // The stand-in lacks the interrupt endpoint of the chip it reports; with one added, the
        // interface claim fails.
        UsbDevice device = ModuleDevice.build();
        assertThrows(UartException.class, () -> manager.openDevice(device));
        assertTrue(opened[0].closed);
        UsbInterface iface = device.getInterface(0);
        iface.setEndpoints(new UsbEndpoint[]{iface.getEndpoint(0), iface.getEndpoint(1),
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1)});
        assertThrows(UartException.class, () -> manager.openDevice(device));
        // opened[0] now holds the second open's connection, and it too must be closed.
        assertTrue(opened[0].closed);
        // The detector's cache is keyed by device. The entry is removed so it does not carry into
        // later tests.
        ChipDetector.deviceChipCache.remove(device);
    }

    /** A connect that fails after the device was opened closes it; a CH346C device reads its GPIO. */
    @Test
    public void failedConnectClosesTheDeviceAndCh346cReadsGpio() throws Exception {
        UsbDeviceManager ch347 = UsbDeviceManager.getInstance();
        UsbManager system = ch347.usbManager;
        FakeConnection[] opened = new FakeConnection[1];
        ch347.usbManager = fakeManager(opened);
        // The stand-in's product id is no chip of this library.
        UsbDevice unknown = ModuleDevice.build();
        assertThrows(OperationException.class, () -> ch347.connect(unknown));
        // The system manager is restored before the asserts, so a failing assert still leaves it
        // in the singleton.
        ch347.usbManager = system;
        assertTrue(opened[0].closed);
        assertFalse(ch347.connectedDevices.containsKey(unknown));
        // A CH346C has its SPI bulk pair on interface 2.
        UsbDevice ch346c = ModuleDevice.build(0x55eb, 2);
        // Permission is granted through the shadow, since connect now runs on the restored system
        // manager.
        shadowOf(ch347.usbManager).addOrUpdateUsbDevice(ch346c, true);
        ch347.connect(ch346c);
        assertEquals(0, ch347.readGpio(ch346c).value);
    }
}
