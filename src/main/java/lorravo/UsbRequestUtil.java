package lorravo;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * Android 8.0（API 26）及以上使用的 UsbRequest 接口封装，
 * 外层代码检查 SDK_INT 后调用这里的静态方法。
 *
 * <p>封装内容：</p>
 * <ul>
 *   <li>awaitRequest：等待一次异步 USB 请求完成</li>
 *   <li>queueBuffer：将缓冲区提交到异步队列</li>
 * </ul>
 */
public abstract class UsbRequestUtil {

    /**
     * 等待一次 USB 异步请求完成，超时抛出 TimeoutException。
     */
    public static UsbRequest awaitRequest(UsbDeviceConnection connection) throws TimeoutException {
        // 最多等待 100ms
        return connection.requestWait(100);
    }

    /**
     * 将缓冲区排入请求的异步队列（Android 8.0 及以上），返回值不做处理。
     */
    public static void queueBuffer(UsbRequest request, ByteBuffer buffer) {
        // The boolean result of queue is discarded, so callers get no signal whether the request
        // was accepted.
        request.queue(buffer);
    }

}
