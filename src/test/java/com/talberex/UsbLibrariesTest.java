package com.talberex;

import static org.junit.Assert.assertEquals;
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

import java.util.List;

import com.talberex.qgbftoy.App;

import app.receiver.ConnectionListener;
import lorravo.UsbSerialPort2;
import stubs.module.ModuleDevice;
import usb.serial.UsbSerialManager;
import usb.state.SerialStateStore;
import usbcontext.ConnectionContext;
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
        uart.openDevice(device);
        UsbSerialPort2 port = uart.connectedDevices.get(device);
        assertTrue(port.opened);
        assertTrue(SerialStateStore.getInstance().modemValues.containsKey(device));

        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
        assertFalse(port.opened);
        assertNull(uart.connectedDevices.get(device));
        assertFalse(SerialStateStore.getInstance().modemValues.containsKey(device));
    }
}
