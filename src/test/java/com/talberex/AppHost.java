package com.talberex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.talberex.app.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.link.ConnectionManager;
import app.link.SerialPortDriver;
import stubs.module.ModuleDevice;
import stubs.module.StandInModule;

/**
 * The host's part, as the system does it: the stand-in module attached as a USB device, and
 * MainActivity started by the USB-attach intent that carries it.
 */
public final class AppHost {
    public final UsbDevice device;
    public final StandInModule module = new StandInModule("Stand-in TX", 1, 0x010000, 0x030201);
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public AppHost(boolean hasPermission) {
        // Passing false lets a test go through the permission request before the port opens.
        device = ModuleDevice.attach(RuntimeEnvironment.getApplication(), hasPermission);
    }

    /** Starts MainActivity from the attach intent and, once the port is open, the module. */
    public AppHost start() throws Exception {
        Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        // setup() runs create, start and resume, so the app has handled the attach intent before
        // the module starts.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        startModule();
        return this;
    }

    /** Starts the module on the port the app opened last. */
    public void startModule() throws Exception {
        // Reads the driver's serialPort at call time. After the port is reopened this has to be
        // called again.
        module.start(((SerialPortDriver) ConnectionManager.getInstance().driver).serialPort);
    }

    /** Lets the app's threads run for the given real time while the main looper keeps pace. */
    public static void run(long millis) throws InterruptedException {
        // Each step is a real 20 ms sleep for the app's threads, then the paused main looper
        // advances 20 ms. A length not a multiple of 20 rounds up, so 1010 runs 1020 ms.
        for (long t = 0; t < millis; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Closes the activity, which stops the sender and the driver, then the module. */
    public void stop() {
        // controller is null when the activity was never started or a test already closed it.
        if (controller != null) controller.pause().stop().destroy();
        module.stop();
    }
}
