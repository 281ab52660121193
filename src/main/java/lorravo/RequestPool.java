/*
 * Fair bounded queue holding up to 1000 completed UsbRequests awaiting requeue.
 */
package lorravo;

import java.util.concurrent.ArrayBlockingQueue;

public class RequestPool {
    // 已完成、等待重新排队的 UsbRequest
    public final ArrayBlockingQueue requestQueue = new ArrayBlockingQueue(1000, true);

}
