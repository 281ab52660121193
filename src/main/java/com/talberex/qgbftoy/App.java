/*
 * Application entry point that turns on crash logging in attachBaseContext, then in onCreate
 * stores itself in a static field and prepares two USB manager singletons,
 * usb.serial.UsbSerialManager and usbcontrol.UsbDeviceManager. Each manager gets the system
 * UsbManager on every start; on first setup it also gets its own receiver for device attach,
 * detach and the custom permission action, registered with the application context and linked back
 * to that manager.
 */
package com.talberex.qgbftoy;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.receiver.ConnectionListener;

import usbcontext.ConnectionReceiver;

import xcrash.XCrash;

public class App extends Application {
    public static App instance;

    /**
     * 初始化崩溃日志捕获，日志写入 crashLog 目录
     */
    @Override
    public final void attachBaseContext(Context base) {
        // The base context must be attached first, because getExternalFilesDir below resolves
        // through it.
        super.attachBaseContext(base);

        XCrash.InitParameters config = new XCrash.InitParameters();

        config.setLogDir(this.getExternalFilesDir("crashLog").getPath());
        XCrash.init(this, config);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Set only after super.onCreate, so code reading App.instance sees an application that is
        // already created.
        instance = this;

        //1 初始化USB（广播注册内置）
        usb.serial.UsbSerialManager usbSerialManager =
                usb.serial.UsbSerialManager.getInstance();
        // Runs outside the guard, so the manager's UsbManager is refreshed even when its receiver
        // was registered earlier.
        usbSerialManager.usbManager = (UsbManager) getSystemService("usb");
        // The initialized flag lives on the singleton, so a second pass through onCreate never
        // registers a second receiver.
        if (!usbSerialManager.initialized) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
            filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            filter.addAction("cn.zenmerel.uartlib.permission");
            ConnectionListener listener = new ConnectionListener();
            // The receiver is stored before registration, and the back-link at the end of the
            // block reads it through this field, so reordering would dereference null.
            usbSerialManager.receiver = listener;
            // Android 13 及以上的广播注册方式
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 the exported flag is stated explicitly so system-sent USB
                // broadcasts still reach the receiver.
                ContextCompat.registerReceiver(this, listener, filter, ContextCompat.RECEIVER_EXPORTED);
            } else {
                registerReceiver(listener, filter);
            }
            usbSerialManager.initialized = true;
            usbSerialManager.receiver.manager = usbSerialManager;
        }

        //3 初始化usbSerialManager（广播注册内置）
        usbcontrol.UsbDeviceManager usbDeviceManager =
                usbcontrol.UsbDeviceManager.getInstance();
        usbDeviceManager.usbManager = (UsbManager) getSystemService("usb");
        // Mirrors the block above with a separate ConnectionReceiver, so each manager handles the
        // same three actions independently.
        if (!usbDeviceManager.initialized) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
            filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            filter.addAction("cn.zenmerel.uartlib.permission");
            ConnectionReceiver listener = new ConnectionReceiver();
            usbDeviceManager.receiver = listener;
            // Android 13 及以上的广播注册方式
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.registerReceiver(this, listener, filter, ContextCompat.RECEIVER_EXPORTED);
            } else {
                registerReceiver(listener, filter);
            }
            usbDeviceManager.initialized = true;
            usbDeviceManager.receiver.manager = usbDeviceManager;
        }
        usbcontrol.UsbDeviceManager.getInstance();

    }
}
