/*
 * Process-wide cache of each port's modem-control byte and flow-control flag, keyed first by USB
 * device and then by port number. SerialConfigurator and SerialLineControl read a value here,
 * change it, send it to the chip, and write it back. Every getter and setter throws
 * DeviceNotConnectedException unless both the device and the port already have an entry, so
 * records must be placed in the public maps before these methods are used.
 */
package usb.state;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import app.error.DeviceNotConnectedException;

public class SerialStateStore {
    /**
     * Created lazily with double-checked locking; volatile lets other threads see the fully built
     * instance.
     */
    public static volatile SerialStateStore instance;

    /**
     * Maps each device to a HashMap<Integer, Byte> of modem bytes per port; the casts below assume
     * that inner type.
     */
    public final ConcurrentHashMap<Object, Object> modemValues;
    /**
     * Maps each device to a HashMap<Integer, Boolean> of flow-control flags per port, cast the
     * same way.
     */
    public final ConcurrentHashMap<Object, Object> flowValues;

    public SerialStateStore() {
        modemValues = new ConcurrentHashMap<>();
        flowValues = new ConcurrentHashMap<>();
    }

    public static SerialStateStore getInstance() {
        if (instance == null) {
            synchronized (SerialStateStore.class) {
                if (instance == null) {
                    instance = new SerialStateStore();
                }
            }
        }
        return instance;
    }

    public final void setModemValue(UsbDevice device, int serialId, byte value) throws DeviceNotConnectedException {
        if (!modemValues.containsKey(device)) {
            throw new DeviceNotConnectedException("this device has no modem record");
        }
        HashMap<Integer, Byte> serialModems = (HashMap<Integer, Byte>) modemValues.get(device);
        if (serialModems == null || !serialModems.containsKey(serialId)) {
            throw new DeviceNotConnectedException("this device has no modem record about the serial");
        }

        // Only replaces an existing entry; putting the same inner map back under the device leaves
        // the outer mapping as it was.
        serialModems.put(serialId, value);
        modemValues.put(device, serialModems);
    }

    public final void setFlowValue(UsbDevice device, int serialId, boolean value) throws DeviceNotConnectedException {
        if (!flowValues.containsKey(device)) {
            throw new DeviceNotConnectedException("this device has no flow record");
        }
        HashMap<Integer, Boolean> serialFlows = (HashMap<Integer, Boolean>) flowValues.get(device);
        if (serialFlows == null || !serialFlows.containsKey(serialId)) {
            throw new DeviceNotConnectedException("this device has no modem record about the serial");
        }

        serialFlows.put(serialId, value);
        flowValues.put(device, serialFlows);
    }


    public final byte getModemValue(UsbDevice device, int serialId) throws DeviceNotConnectedException {
        if (!modemValues.containsKey(device)) {
            throw new DeviceNotConnectedException("this device has no modem record");
        }
        HashMap<Integer, Byte> serialModems =  (HashMap<Integer, Byte>) modemValues.get(device);
        if (serialModems == null || !serialModems.containsKey(serialId)) {
            throw new DeviceNotConnectedException("this device has no modem record about the serial");
        }

        // A port key mapped to null also throws, so callers never unbox null.
        Byte val = serialModems.get(serialId);
        if (val == null) {
            throw new DeviceNotConnectedException("this serial's modem is null");
        }
        return val;
    }

    public final boolean getFlowValue(UsbDevice device, int serialId) throws DeviceNotConnectedException {
        if (!flowValues.containsKey(device)) {
            throw new DeviceNotConnectedException("this device has no flow record");
        }
        HashMap<Integer, Boolean> serialFlows = (HashMap<Integer, Boolean>) flowValues.get(device);
        if (serialFlows == null || !serialFlows.containsKey(serialId)) {
            throw new DeviceNotConnectedException("this device has no flow record about the serial");
        }

        Boolean val = serialFlows.get(serialId);
        if (val == null) {
            throw new DeviceNotConnectedException("this serial's flow is null");
        }
        return val;
    }

}
