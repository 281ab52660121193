/*
 * Holds the parts of a USB chip session and shuts them down. The constructor builds the chip
 * handle, SPI configurator, stats, state, endpoint map and registry. The connection, executor,
 * dispatch thread and chip entity are left null, and this class never sets them. close() clears
 * the running flag of each read thread and the dispatch thread, shuts down the executor and closes
 * the connection. For a CH346 chip it then calls cancelPendingTransfers(), which cancels the
 * UsbRequests held in chipState's spiPort and empties its request and buffer maps.
 */
package app.usb.channel;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import chip.connection.ChipHandle;
import chip.model.ChipEntity;
import chip.placeholder.EmptyHolder;
import chip.registry.ChipRegistry;
import chip.registry.EndpointMap;
import chip.spi.SpiConfigurator;

import chipstate.ChipState;

import cn.zenmerel.ch347lib.chip.ChipType;

import app.util.FrameQueue;

import app.usb.exception.ChipException;

import request.RequestBuffer;

import stats.BulkStats;

import usb.transfer.UsbDispatchThread;
import usb.transfer.UsbReadThread;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ThreadPoolExecutor;

/** High-level manager for USB read / write channels. */
public final class UsbChannelManager {
    public final boolean openRequired;
    public UsbDeviceConnection deviceConnection;
    public final FrameQueue dispatcher = new FrameQueue(this, 2);
    public UsbDispatchThread dispatchThread;
    public ThreadPoolExecutor executor;
    public final ChipHandle chipHandle;
    public final EmptyHolder writeBuffers;
    public final SpiConfigurator spiConfigurator;
    /**
     * Raw map whose values close() casts to UsbReadThread, skipping null values.
     */
    public final HashMap readThreads;
    public ChipEntity chipEntity;
    public final BulkStats bulkStats;
    public final ChipState chipState;
    public final EndpointMap endpointMap;
    public final ChipRegistry chipRegistry;

    public UsbChannelManager(UsbManager usbManager, UsbDevice usbDevice) {
        this.chipHandle = new ChipHandle();
        this.writeBuffers = new EmptyHolder();
        this.spiConfigurator = new SpiConfigurator();
        this.readThreads = new HashMap<>();
        this.bulkStats = new BulkStats();
        this.chipState = new ChipState();
        this.endpointMap = new EndpointMap();
        this.chipRegistry = new ChipRegistry();
        // openRequired is always true, so close() always closes deviceConnection.
        this.openRequired = true;
    }

    public final void close() {
        // Only clears each thread's running flag and does not wait for any thread to finish.
        for (UsbReadThread readThread : (Collection<UsbReadThread>) this.readThreads.values()) {
            if (readThread != null) {
                readThread.running = false;
            }
        }
        UsbDispatchThread usbDispatchThread = this.dispatchThread;
        if (usbDispatchThread != null) {
            usbDispatchThread.running = false;
        }
        ThreadPoolExecutor threadPoolExecutor = this.executor;
        if (threadPoolExecutor != null) {
            // shutdown() stops the executor from accepting new tasks but lets tasks already
            // submitted run, and it does not wait for them.
            threadPoolExecutor.shutdown();
        }
        if (this.openRequired) {
            UsbDeviceConnection usbDeviceConnection = this.deviceConnection;
            if (usbDeviceConnection != null) {
                usbDeviceConnection.close();
            }
        }
        // chipEntity is still null when setup failed before the chip was identified.
        if (this.chipEntity != null && this.chipEntity.chipType == ChipType.CHIP_CH346C_M0_M1) {
            try {
                // cancelPendingTransfers() repeats the chipEntity type check that has just passed,
                // so its declared ChipException is not expected here.
                cancelPendingTransfers();
            } catch (ChipException ignored) {
                // Teardown continues even if the requests cannot be cancelled.
            }
        }
    }

    // Cancels queued requests and clears their buffers; only valid for the CH346 chip.
    public final void cancelPendingTransfers() throws ChipException {
        // chipEntity is read without a null check, so it must be set before this is called;
        // close() checks it before calling.
        if (chipEntity.chipType != ChipType.CHIP_CH346C_M0_M1) {
            throw new ChipException("The current chip is not CH346");
        }

        ChipState current = chipState;

        // The chip recorded in chipState is checked separately; if it is not CH346 nothing is
        // cancelled.
        if (current.chip == ChipType.CHIP_CH346C_M0_M1) {
            RequestBuffer requestBuffer = current.spiPort;
            requestBuffer.active = false;
            HashMap requests = requestBuffer.requests;
            // Each key is looked up again in the map, and null entries are skipped.
            Iterator requestKeys = requests.keySet().iterator();
            while (requestKeys.hasNext()) {
                UsbRequest usbRequest = (UsbRequest) requests.get(requestKeys.next());
                if (usbRequest != null) {
                    usbRequest.cancel();
                }
            }

            HashMap buffers = requestBuffer.buffers;
            Iterator bufferKeys = buffers.keySet().iterator();
            while (bufferKeys.hasNext()) {
                ByteBuffer byteBuffer = (ByteBuffer) buffers.get(bufferKeys.next());
                // clear() only resets the buffer's position and limit and leaves its bytes in
                // place.
                if (byteBuffer != null) {
                    ((Buffer) byteBuffer).clear();
                }
            }
            // Both maps are emptied only after both loops, so a later call finds nothing to cancel
            // until new entries are added.
            buffers.clear();
            requests.clear();
        }
    }
}
