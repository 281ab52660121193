package com.talberex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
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

import com.talberex.qgbftoy.App;

import app.usb.channel.UsbChannelManager;
import chip.model.ChipEntity;
import cn.zenmerel.uartlib.chip.type.ChipType;
import lorravo.BulkReadLoop;
import lorravo.ReadDispatcher;
import lorravo.RequestReplenisher;
import lorravo.UsbSerialPort2;
import stubs.module.ModuleDevice;
import usb.serial.UsbSerialManager;
import usb.state.SerialStateStore;
import usb.transfer.UsbDispatchThread;
import usbcontrol.UsbDeviceManager;

/** The two USB chip managers as App starts them, and their receivers. */
@RunWith(RobolectricTestRunner.class)
public class UsbLibrariesTest {
    private static final String PERMISSION = "cn.zenmerel.uartlib.permission";
    private App app;

    @Before
    public void setUp() {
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

    private void broadcast(String action, UsbDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device).putExtra("permission", true));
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

        UsbDevice device = ModuleDevice.attach(app, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        broadcast(PERMISSION, device);
        // openDevice refuses the stand-in (one interface without the interrupt endpoint a CH34x
        // port needs), so both managers get an open port as their open paths leave it.
        UsbSerialPort2 port = new UsbSerialPort2(uart.usbManager, device);
        port.connection = uart.usbManager.openDevice(device);
        port.readLoop = new BulkReadLoop(ChipType.CHIP_CH341, port.connection, port.receiveQueue, port.requestPool, new ArrayList());
        port.readDispatcher = new ReadDispatcher();
        port.readDispatcher.running = true;
        port.requestReplenisher = new RequestReplenisher();
        port.opened = true;
        uart.connectedDevices.put(device, port);
        SerialStateStore.getInstance().modemValues.put(device, new HashMap<>());
        UsbChannelManager channel = new UsbChannelManager(ch347.usbManager, device);
        channel.deviceConnection = ch347.usbManager.openDevice(device);
        channel.chipState = new ChipEntity();
        channel.readerState = new UsbDispatchThread();
        channel.readerState.running = true;
        ch347.connectedDevices.put(device, channel);

        // The system's detach intent carries its own copy of the device.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, ModuleDevice.build());
        assertFalse(port.opened || port.readLoop.ready || port.readDispatcher.running);
        assertNull(uart.connectedDevices.get(device));
        assertFalse(SerialStateStore.getInstance().modemValues.containsKey(device));
        assertFalse(channel.readerState.running);
        assertFalse(ch347.connectedDevices.containsKey(device));
    }
}
