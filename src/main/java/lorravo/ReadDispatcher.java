/*
 * Runs as the consumer thread between BulkReadLoop and the application. It polls DataPackets,
 * resolves each endpoint to an interface index through the device's chip config, and routes the
 * packet by endpoint type. Routing needs listener, because the device, config and handlers are all
 * reached through listener.port; while listener is null, every packet is discarded. Packets whose
 * endpoint maps to no interface (index below zero), or that come from any other transfer type, are
 * dropped as well.
 */
package lorravo;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import java.nio.ByteBuffer;
import java.util.Iterator;

import app.link.UsbScanDevice;
import driver.GpioDriver;
import app.util.FrameQueue;
import model.SerialEntry;
import zalderex.EndpointMatcher;
import app.hex.BufferUtil;

/**
 * 读取分发器：从 ReceiveQueue 取出数据包，查找所属接口索引后按端点类型分发。
 * <p>
 * - 中断端点的数据交给通道协议处理器；
 * - 批量端点的数据（协议处理器有待处理数据时先经其处理）回调给应用层监听器，
 *   未设置监听器时写入本地 ByteBuffer 供阻塞读取。
 */
public final class ReadDispatcher implements Runnable {
    /**
     * Volatile so that close, running on another thread, can stop the loop; run exits at once
     * unless this is set true first.
     */
    public volatile boolean running;

    // 从接收队列中读取数据的引用
    public ReceiveQueue receiveQueue;

    // 用于事件通知的接口
    public PortEventListener listener;

    /**
     * 队列为空时的连续空转次数，用于线性退避休眠（最长 100ms）；取到数据包后清零。
     */
    public int idleCount = 0;

    @Override
    public final void run() {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

        while (running) {
            DataPacket dataPacket = (DataPacket) this.receiveQueue.queue.poll();
            if (dataPacket == null) {
                idleCount++;
                // Example: after five empty polls in a row it sleeps 50 ms, and from the tenth on
                // 100 ms, so a packet that arrives while idle can wait up to that long.
                android.os.SystemClock.sleep(Math.min(idleCount * 10, 100));
                continue;
            }
            idleCount = 0;

            UsbEndpoint endpoint = dataPacket.endpoint;

            // 端点类型
            int type = endpoint.getType();

            // 获取端口监听器引用
            PortEventListener listener = this.listener;
            // Valid byte count; the data array is the whole request buffer and may be longer.
            int len = dataPacket.length;
            // 是否为中断端点的数据
            if (type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (listener != null) {
                    UsbSerialDevice serialDevice = listener.port;
                    int interfaceIndex = EndpointMatcher.findInterfaceIndex(serialDevice.portConfig, endpoint);
                    if (interfaceIndex >= 0) {
                        // 只处理与某个串口中断端点编号相同的输入端点
                        int endpointNumber = endpoint.getEndpointNumber();
                        int direction = endpoint.getDirection();
                        Iterator iterator = serialDevice.portConfig.serialEntries.iterator();
                        while (iterator.hasNext()) {
                            UsbEndpoint interruptEndpoint = ((SerialEntry) iterator.next()).interruptEndpoint;
                            // Example: an input interrupt endpoint numbered 3 is handled only if
                            // some entry's interrupt endpoint is also numbered 3; the first match
                            // passes the bytes on with the interface index and ends the search.
                            if (interruptEndpoint != null && direction == UsbConstants.USB_DIR_IN
                                    && endpointNumber == interruptEndpoint.getEndpointNumber()) {
                                byte[] buffer = dataPacket.data;
                                BufferUtil.dumpHex(buffer, len);
                                GpioDriver protocolHandler = (GpioDriver) serialDevice.protocolHandler;
                                protocolHandler.onDataReceived(serialDevice.connection, interfaceIndex, buffer, len);
                                break;
                            }
                        }
                    }
                }
            } else if (type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (listener != null) {
                    UsbSerialDevice serialDevice = listener.port;
                    int interfaceIndex = EndpointMatcher.findInterfaceIndex(serialDevice.portConfig, endpoint);
                    dispatch:
                    if (interfaceIndex >= 0){
                        int size;
                        byte[] array;
                        // While the handler reports pending data, bulk bytes pass through its wrap
                        // method first, and the bytes between the result's position and limit
                        // become the payload; a null result drops the packet through break
                        // dispatch.
                        if (((GpioDriver)serialDevice.protocolHandler).hasPendingData()) {
                            ByteBuffer byteBuffer = ((GpioDriver) serialDevice.protocolHandler).wrap(dataPacket.data, len);
                            if (byteBuffer == null){
                                break dispatch;
                            }
                            size = byteBuffer.limit() - byteBuffer.position();

                            array = byteBuffer.array();
                        }
                        else{
                            array = dataPacket.data;
                            size = len;

                        }
                        // 获取应用层监听器(回调、阻塞读取器)
                        FrameQueue frameBuff = serialDevice.dataListener;
                        if (frameBuff != null) {
                            // Copied to exactly size bytes, because array may be longer than the
                            // payload.
                            byte[] data = new byte[size];
                            System.arraycopy(array, 0, data, 0, size);
                            UsbScanDevice usbScanDevice = (UsbScanDevice) frameBuff.queue;
                            usbScanDevice.parser.feed(data);


                        } else {
                            // Without a listener, the data goes to the blocking read buffer for
                            // this interface.
                            UsbSerialDevice.deliverData(serialDevice, interfaceIndex, array, size);
                        }
                    }
                }
            }

            // Runs after each polled packet, even a dropped one, but not after empty polls, which
            // already sleep through the backoff above.
            try {
                // 每轮之间短暂休眠
                Thread.sleep(0, 50000); // 50微秒延迟
            } catch (InterruptedException e) {
                // 忽略中断
            }

        }
    }
}
