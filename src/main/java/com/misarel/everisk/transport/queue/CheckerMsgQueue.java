/*
 * Holds pending CheckerMsg objects in an unbounded blocking queue that hands them out in priority
 * order, and gives them to consumers through poll. When poll finds the queue empty, it first makes
 * sure the MessageFlusher singleton exists. If TransportManager reports ready, it then loads a
 * batch of up to ten stored messages from MessageStore and passes each to TransportManager.canSend
 * before it waits on the queue.
 */
package com.misarel.everisk.transport.queue;

import com.misarel.everisk.checkers.CheckerMsg;
import com.misarel.everisk.transport.TransportManager;
import com.misarel.everisk.transport.queue.store.MessageFlusher;
import com.misarel.everisk.transport.queue.store.MessageStore;
import com.fkp.andjni.JniLib;

import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class CheckerMsgQueue {

    // 基于优先级的无界阻塞队列
    private PriorityBlockingQueue<CheckerMsg> queue = new PriorityBlockingQueue<CheckerMsg>();

    private static CheckerMsgQueue instance;
    private CheckerMsgQueue(){}

    public static CheckerMsgQueue getInstance(){
        return (CheckerMsgQueue) JniLib.cL(203);
    }

    public final CheckerMsg poll(Integer timeout) throws InterruptedException {
        //支持持久化数据被使用的同时进队列，持久化加载的消息中包含的消息将不会再被延后存储
        if (queue.size() == 0) {
            MessageFlusher.getInstance(); // 确保初始化MessageFlusher
            // Stored messages are reloaded only when the queue is empty and the transport is
            // ready. loadCheckerMsgs returns null when there is nothing to load, which is why the
            // list is checked for null.
            if (TransportManager.isReady()) {
                List<CheckerMsg> persistedMsgs = MessageStore.getInstance().loadCheckerMsgs();
                if (persistedMsgs != null) {
                    for (CheckerMsg persistMsg : persistedMsgs) {
                        TransportManager.canSend(persistMsg);
                    }
                }
            }
        }

        // A null or negative timeout blocks in take until a message arrives. Zero returns at once,
        // with null if the queue is empty. A positive value waits that many seconds, so poll(3)
        // returns null after three seconds with nothing queued.
        if (timeout != null && timeout >= 0) {
            if (timeout == 0) {
                return queue.poll();
            } else {
                return queue.poll(timeout, TimeUnit.SECONDS);
            }
        } else {
            return queue.take();
        }
    }

    public final boolean offer(final CheckerMsg msg) {
        return JniLib.cZ(this, msg, 202);
    }



}
