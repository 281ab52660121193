/*
 * Keeps one modem value per USB device in a process-wide singleton. setModem and getModem read and
 * replace the entry under key 0 of the device's inner map, whatever port is meant.
 */
package usb.state;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import app.error.DeviceNotConnectedException;

public class ModemStateStore {
    /**
     * Created lazily with double-checked locking; volatile lets other threads see the fully built
     * instance.
     */
    public static volatile ModemStateStore instance;

    /**
     * Maps each device to a HashMap with Integer keys; both methods below cast to that type and
     * touch only key 0.
     */
    public final ConcurrentHashMap<Object, Object> modems;
    public final ConcurrentHashMap<Object, Object> flows;

    public ModemStateStore() {
        modems = new ConcurrentHashMap<>();
        flows = new ConcurrentHashMap<>();
    }

    public static ModemStateStore getInstance() {
        if (instance == null) {
            synchronized (ModemStateStore.class) {
                if (instance == null) {
                    instance = new ModemStateStore();
                }
            }
        }
        return instance;
    }

    public final void setModem(UsbDevice device, int value) throws DeviceNotConnectedException {
        // Neither method creates records: a device missing from modems, or an inner map lacking
        // key 0, makes both throw DeviceNotConnectedException.
        if (!modems.containsKey(device)) {
            throw new DeviceNotConnectedException("this device has no modem record");
        }
        HashMap<Integer, Integer> serialModems = (HashMap<Integer, Integer>) modems.get(device);
        if (serialModems == null || !serialModems.containsKey(0)) {
            throw new DeviceNotConnectedException("this device has no modem record about the serial");
        }

        serialModems.put(0, value);
        modems.put(device, serialModems);
    }


    public final int getModem(UsbDevice device) throws DeviceNotConnectedException {
        if (!modems.containsKey(device)) {
            throw new DeviceNotConnectedException("this device has no modem record");
        }
        HashMap<Integer, Integer> serialModems = (HashMap<Integer, Integer>) modems.get(device);
        if (serialModems == null || !serialModems.containsKey(0)) {
            throw new DeviceNotConnectedException("this device has no modem record about the serial");
        }

        Integer val = serialModems.get(0);
        // A key that is present but mapped to null also throws, instead of unboxing null.
        if (val == null) {
            throw new DeviceNotConnectedException("this serial's modem is null");
        }
        return val;
    }

}
