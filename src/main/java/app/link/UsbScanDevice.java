/*
 * Drives a USB device that has a serial side and an SPI/GPIO side. open() opens the serial side
 * through UsbSerialManager, registers scheduler for incoming serial data, sets GPIO pins 0, 1 and
 * 6 as inputs, then connects the device through UsbDeviceManager and applies an SPI configuration.
 * After that, read() samples the GPIO byte and runs an SPI transfer, filling channels 0 to 15 of a
 * ChannelData from eight analog values, flags[0] and seven GPIO bits. Outgoing frames go straight
 * to serial through sendNow. close() tears down every serial device that UsbSerialManager holds,
 * not only this one, and then this device's channel manager.
 */
package app.link;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import app.parser.FrameParser;
import app.util.FrameQueue;
import app.usb.channel.UsbChannelManager;
import app.usb.config.ConfigFields;
import app.usb.exception.Ch347Exception;
import app.usb.exception.DeviceNotReadyException;
import app.usb.exception.OperationException;
import app.usb.exception.PermissionException;
import com.talberex.qgbftoy.App;
import frame.ChannelData;
import frame.Frame;
import app.error.DeviceNotConnectedException;
import usb.serial.UsbSerialManager;
import usb.state.ModemStateStore;
import usb.state.SerialStateStore;
import usbcontrol.UsbDeviceManager;
import lorravo.UsbSerialDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 通过 USB 串口和 SPI 读取通道数据的驱动
 */
public final class UsbScanDevice implements UsbDriver {

    /**
     * flags[0] decides the value that read() puts in channel 4.
     */
    public final boolean[] flags = {false, false, false, false, false, false, false};
    public final UsbDevice device;
    public final int baudRate;
    /**
     * 1 after open has set up the device, 0 after close, and -101 to -104 when open fails.
     */
    public int state = 0;
    public final FrameParser parser = new FrameParser();
    /**
     * Registered in open() as the listener for data arriving on the serial side.
     */
    public final FrameQueue scheduler = new FrameQueue(this, 1);

    public UsbScanDevice(UsbDevice device, int baudRate) {
        this.device = device;
        this.baudRate = baudRate;
    }


    @Override
    public void send(Frame frame) {
        // There is no queue: the frame is written on the caller's thread.
        sendNow(frame);
    }

    @Override
    public void close(UsbDevice device) {
        state = 0;
        {
            // Stops delivery to scheduler for this device before its lines are changed.
            UsbSerialDevice port = UsbSerialManager.getInstance().connectedDevices.get(device);
            if (port != null) {
                port.dataListener = null;
            }

            try {
                // Errors are ignored so that the teardown below still runs.
                UsbSerialManager.getInstance().setDtr(device, 0, true);
                UsbSerialManager.getInstance().setRts(device, 0, true);
            } catch (Exception ignored) {
            }
        }
        UsbSerialManager instance = UsbSerialManager.getInstance();
        Context context = App.instance;
        HashMap<UsbDevice, UsbSerialDevice> connectedDevices = instance.connectedDevices;
        Set<UsbDevice> readers = connectedDevices.keySet();
        // The keys are copied because the loop removes entries from connectedDevices, and removing
        // them while iterating its key set would throw ConcurrentModificationException.
        ArrayList<UsbDevice> keys = new ArrayList<>(readers);
        for (int j = 0, keysSize = keys.size(); j < keysSize; j++) {
            UsbDevice usbDevice = keys.get(j);
            {
                usbDevice.getDeviceName();
                UsbSerialDevice port = instance.connectedDevices.get(usbDevice);
                if (port != null) {
                    port.dataListener = null;
                }
            }

            // If the lookup fails, portCount stays 0, the per-port loop is skipped and cleanup
            // goes on.
            int portCount = 0;
            try {
                UsbSerialDevice usbSerialPort = instance.connectedDevices.get(usbDevice);
                if (usbSerialPort == null) {
                    throw new DeviceNotConnectedException("the usbDevice isn't connected");
                }
                portCount = usbSerialPort.portConfig.getSerialEntryCount();
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (int i = 0; i < portCount; i++) {
                byte modemValue = 0;
                try {
                    modemValue = SerialStateStore.getInstance().getModemValue(usbDevice, i);
                } catch (DeviceNotConnectedException e) {
                    e.getMessage();
                }
                // Only ports with a nonzero stored modem value are reset: DTR and RTS are lowered
                // and the baud rate goes back to 115200.
                if (modemValue != 0) {
                    try {
                        instance.setDtr(usbDevice, i, false);
                        instance.setRts(usbDevice, i, false);
                        instance.setBaudRate(usbDevice, i, 115200);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }
            // Removes this device's modem and flow entries from both state stores, so none of its
            // line state is left after close.
            SerialStateStore stateStore = SerialStateStore.getInstance();
            stateStore.modemValues.remove(usbDevice);
            stateStore.flowValues.remove(usbDevice);
            ModemStateStore modemStateStore = ModemStateStore.getInstance();
            modemStateStore.modems.remove(usbDevice);
            modemStateStore.flows.remove(usbDevice);
            {
                UsbSerialDevice port = connectedDevices.get(usbDevice);
                if (port != null) {
                    port.close();
                    connectedDevices.remove(usbDevice);
                }
            }
        }
        // The flag ensures the receiver is unregistered only once; Context.unregisterReceiver
        // throws IllegalArgumentException for a receiver that is not registered.
        if (instance.initialized) {
            instance.initialized = false;
            context.unregisterReceiver(instance.receiver);
        }
        UsbDeviceManager deviceManager = UsbDeviceManager.getInstance();
        {
            device.getDeviceName();
            // Only this driver's device is closed and removed on the SPI/GPIO side.
            HashMap<UsbDevice, UsbChannelManager> channelManagers = deviceManager.connectedDevices;
            UsbChannelManager active = channelManagers.get(device);
            if (active != null) {
                active.close();
                channelManagers.remove(device);
            }
        }
    }

    @Override
    public void sendNow(Frame frame) {
        // Locks on the class object, so writes from all UsbScanDevice instances happen one at a
        // time.
        synchronized (UsbScanDevice.class) {
            try {
                byte[] raw = frame.raw;
                UsbSerialManager.getInstance().writeData(raw.length, device, raw);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setManager(ManagerHolder manager) {
        parser.manager = manager;
    }

    @Override
    public ChannelData read() {
        HashMap<UsbDevice, UsbChannelManager> connectedDevices = UsbDeviceManager.getInstance().connectedDevices;
        // Returns null when the SPI/GPIO side of this device is not connected.
        if (connectedDevices.containsKey(device)) {
            ChannelData info = null;
            byte allCh;
            int analog1, analog2, analog3, analog4, analog5, analog6, analog7, analog8;
            try {
                // Bits 0 to 6 of this byte are mapped to channels 9 to 15 below.
                allCh = UsbDeviceManager.getInstance().readGpio(device).value;

                System.currentTimeMillis();
                ConcurrentLinkedQueue<byte[]> bufferQueue = BufferPool.writeQueue;
                // Reuses a pooled buffer when one is available. A new one is 18 bytes, which is
                // nine big-endian shorts: one skipped and eight channels.
                byte[] rawData = bufferQueue.poll();
                if (rawData == null) {
                    rawData = new byte[18];
                }
                byte[] table = BufferPool.offsetTable;
                // offsetTable is copied over the start of the buffer, and the same array is passed
                // to spiTransfer and then decoded below.
                System.arraycopy(table, 0, rawData, 0, table.length);
                if (!UsbDeviceManager.getInstance().spiTransfer(rawData.length, device, rawData)) {
                    Log.e("d", "scan spi error!");
                    // On failure the buffer is not given back to the pool.
                    return null;
                }

                // the first short is skipped, the next eight are 11-bit channel values
                ByteBuffer buffer = ByteBuffer.wrap(rawData).order(ByteOrder.BIG_ENDIAN);
                buffer.getShort();
                // The shift is arithmetic on a signed short, so a raw 0x0FFE becomes 2047, and a
                // value with its top bit set comes out negative.
                analog1 = buffer.getShort() >> 1;
                analog2 = buffer.getShort() >> 1;
                analog3 = buffer.getShort() >> 1;
                analog4 = buffer.getShort() >> 1;
                analog5 = buffer.getShort() >> 1;
                analog6 = buffer.getShort() >> 1;
                analog7 = buffer.getShort() >> 1;
                analog8 = buffer.getShort() >> 1;
                // The buffer goes back to the pool, up to 200 entries.
                if (bufferQueue.size() < 200) {
                    bufferQueue.offer(rawData);
                }
                // A pooled ChannelData still holds old values, which is why channels is zeroed
                // before it is filled.
                ChannelData pooled = (ChannelData) BufferPool.packetPool.poll();
                info = pooled == null ? new ChannelData() : pooled;
            } catch (Exception e) {
                e.printStackTrace();
                // info is assigned only as the last step of the try, so any failure above returns
                // null.
                return info;
            }
            int[] channels = info.channels;
            try {
                Arrays.fill(channels, 0);
                channels[0] = analog1;
                channels[1] = analog2;
                channels[2] = analog3;
                channels[3] = analog4;
                // flags[0] true gives 0x713; false gives 0xac.
                channels[4] = flags[0] ? 0x713 : 0xac;
                channels[5] = analog5;
                channels[6] = analog6;
                channels[7] = analog7;
                channels[8] = analog8;
                // A clear bit gives 0x713 and a set bit gives 0xac. For example, allCh 0x05 puts
                // 0xac in channels 9 and 11 and 0x713 in channels 10 and 12 to 15.
                channels[9] = (allCh & 0x01) == 0 ? 0x713 : 0xac;
                channels[10] = (allCh & 0x02) == 0 ? 0x713 : 0xac;
                channels[11] = (allCh & 0x04) == 0 ? 0x713 : 0xac;
                channels[12] = (allCh & 0x08) == 0 ? 0x713 : 0xac;
                channels[13] = (allCh & 0x10) == 0 ? 0x713 : 0xac;
                channels[14] = (allCh & 0x20) == 0 ? 0x713 : 0xac;
                channels[15] = (allCh & 0x40) == 0 ? 0x713 : 0xac;
                return info;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return info;
        } else {
            return null;
        }
    }

    @Override
    public int open() {
        UsbDevice usbDevice = device;
        try {
            {
                UsbSerialDevice port = UsbSerialManager.getInstance().connectedDevices.get(usbDevice);
                // The device is opened only when it is missing or not yet opened, so calling open
                // again does not reopen it.
                if (port == null ? true : !port.opened) {
                    UsbSerialManager.getInstance().openDevice(usbDevice);
                }
            }
            {
                // Only port 0 gets the configured baud rate.
                UsbSerialManager.getInstance().setBaudRate(usbDevice, 0, baudRate);
            }
            {
                // This confirms the device is registered after opening; if it is not, the
                // exception is handled by the catches below.
                UsbSerialDevice usbSerialPort = UsbSerialManager.getInstance().connectedDevices.get(usbDevice);
                if (usbSerialPort != null) {
                    usbSerialPort.portConfig.getSerialEntryCount();
                } else {
                    throw new DeviceNotConnectedException("the usbDevice isn't connected");
                }
            }
            {
                UsbSerialManager.getInstance().setListener(usbDevice, scheduler);
            }
            {
                UsbSerialManager.getInstance().setDtr(usbDevice, 0, true);
                UsbSerialManager.getInstance().setRts(usbDevice, 0, true);
            }
            {
                UsbSerialManager instance = UsbSerialManager.getInstance();
                cn.zenmerel.uartlib.base.gpio.GpioDirection direction = cn.zenmerel.uartlib.base.gpio.GpioDirection.IN;
                // Pins 0, 1 and 6 are set as inputs before read() samples the GPIO byte.
                instance.configureGpio(usbDevice, 0, direction);
                UsbSerialManager.getInstance().configureGpio(usbDevice, 1, direction);
                UsbSerialManager.getInstance().configureGpio(usbDevice, 6, direction);
            }
            // state is set to 1 before the SPI setup, so the -10 return below leaves state at 1.
            state = 1;
            if (!UsbDeviceManager.getInstance().connectedDevices.containsKey(usbDevice)) {
                UsbDeviceManager.getInstance().connect(usbDevice);
            }
            ConfigFields fields = UsbDeviceManager.getInstance().getSpiConfig(usbDevice);
            fields.typeCode = 3;
            fields.channel = 1;
            fields.mode = 1;
            fields.status = 0;
            fields.reserved = 0;
            fields.length = 0;
            fields.offset = 128;
            boolean applied = UsbDeviceManager.getInstance().applySpiConfig(usbDevice, fields);
            if (!applied) {
                // -10 is returned without changing state.
                return -10;
            }
            // state is still 1 at this point, so open returns 1.
            int current = state;
            if (current == 1) return 1;
            if (current == 1) return 1;
            return current;
        } catch (PermissionException e) {
            e.printStackTrace();
            state = -101;
            return state;
        } catch (DeviceNotReadyException | OperationException e) {
            e.printStackTrace();
            state = -102;
            return state;
        } catch (Ch347Exception e) {
            e.printStackTrace();
            state = -103;
            return state;
        } catch (Exception e) {
            e.printStackTrace();
            state = -104;
            return state;
        }
    }
}
