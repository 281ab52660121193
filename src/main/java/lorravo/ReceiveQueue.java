/*
 * Fair bounded queue of up to 10000 DataPackets, passed from reader to dispatcher.
 */
package lorravo;

import java.util.concurrent.ArrayBlockingQueue;

public class ReceiveQueue {
    // 已读取、等待分发的数据包
    public final ArrayBlockingQueue queue = new ArrayBlockingQueue(10000,true);

}
