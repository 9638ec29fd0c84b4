/*
 * Collects messages that need persisting and writes them to MessageStore as a batch after a short
 * delay. It also removes stored copies once a send succeeds. enqueue adds a message to a shared
 * set and schedules flushTask five seconds later on a single scheduler thread, and each call
 * pushes the flush deadline forward. The listener registered with CallbackRegistry drops a
 * successfully sent message from the pending set and deletes its row if it was stored.
 */
package com.misarel.everisk.transport.queue.store;

import com.misarel.everisk.checkers.CheckerMsg;
import com.misarel.everisk.transport.callback.CallbackListener;
import com.misarel.everisk.transport.callback.CallbackRegistry;
import com.fkp.andjni.JniLib;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 订阅成功、失败消息进行处理，并批量持久化待发送的消息
 */
public final class MessageFlusher {

    private static MessageFlusher instance = null;
    /**
     * Java runs field initialisers before the constructor body, so listener is already assigned
     * when it is registered here, even though it is declared below.
     */
    private MessageFlusher() {
        //生产者注册CallbackRegistry
        CallbackRegistry.registerListener(listener, null);
    }

    /**
     * Shared by enqueue, flushTask and the success listener. A synchronized set alone does not
     * guard check-then-act steps or iteration, so those steps lock on the set itself.
     */
    private final Set<CheckerMsg> pendingMessages = Collections.synchronizedSet(new HashSet<CheckerMsg>());
    private CallbackListener listener = new CallbackListener() {
        @Override
        public final void onSuccess(CheckerMsg msg) {
            if (msg.needPersist) {
                synchronized (pendingMessages) {
                    if (pendingMessages.contains(msg)) {
                        pendingMessages.remove(msg); // 若已发送成功则取消批量持久化
                    }
                    // The persisted flag is cleared only when the delete reports success, so a
                    // failed delete leaves the message marked as stored.
                    if (msg.isPersisted()) {
                        if (MessageStore.getInstance().deleteMessage(msg)) { //已缓存需删除
                            msg.setPersisted(false);
                        }
                    }
                }

            }
        }

        @Override
        public final void onFailure(CheckerMsg msg) {
        }
    };

    public static MessageFlusher getInstance(){
        return (MessageFlusher) JniLib.cL(200);
    }

    /**
     * A single thread means two flushes never run at the same time.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Volatile so that the scheduler thread sees the deadline written by threads calling enqueue.
     */
    private volatile long flushDeadline = 0;

    public final void enqueue(CheckerMsg msg){
        if (msg.needPersist && !msg.isPersisted()) {
            synchronized (pendingMessages) {
                pendingMessages.add(msg);
                // Each enqueue moves the deadline to now plus 5000 ms. For messages at t=0 s and
                // t=2 s, the run at t=5 s sees a deadline of 7 s and skips, and the run at t=7 s
                // flushes both.
                flushDeadline = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS);
                scheduler.schedule(flushTask, 5, TimeUnit.SECONDS);
            }
        }

    }

    private Runnable flushTask = new Runnable() {
        @Override
        public final void run() {
            // A flush also happens before the deadline once more than five messages are pending,
            // so a sixth message lets the next scheduled run write them all.
            if (System.currentTimeMillis() >= flushDeadline || pendingMessages.size() > 5) {
                synchronized (pendingMessages) {
                    // If persistMessages fails, the set is left intact for a later run. Otherwise
                    // each written message is marked persisted before the set is cleared, so
                    // enqueue will not add it again.
                    if (pendingMessages.size() != 0 && MessageStore.getInstance().persistMessages(pendingMessages)) {
                        for (CheckerMsg msg : pendingMessages) {
                            msg.setPersisted(true);
                        }
                        pendingMessages.clear();
                    }
                }
            }
        }
    };

}
