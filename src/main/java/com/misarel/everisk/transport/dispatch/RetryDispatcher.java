/*
 * Pulls CheckerMsg items from CheckerMsgQueue in an endless loop and passes each one through the
 * configured MessageFilter. Each non-null result goes to the DispatchConfig sender, and a failed
 * send is retried after a wait that grows linearly and is capped. After each send attempt,
 * CallbackRegistry is told whether it succeeded and a log event is written. The constructor reads
 * the retry settings once from the strategy's interval list. An exception thrown anywhere in the
 * loop is swallowed, and polling starts again from the top.
 */
package com.misarel.everisk.transport.dispatch;

import com.misarel.everisk.checkers.CheckerMsg;
import com.misarel.everisk.transport.TransportManager;
import com.misarel.everisk.transport.callback.CallbackHandler;
import com.misarel.everisk.transport.callback.CallbackRegistry;
import com.misarel.everisk.transport.dispatch.config.DispatchConfig;
import com.misarel.everisk.transport.queue.CheckerMsgQueue;
import com.misarel.everisk.util.LogEvents;
import com.misarel.everisk.util.LogUtil;
import com.fkp.andjni.JniLib;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class RetryDispatcher {

    boolean needRetry;			// 是否需要重试
    int initWaitSecond; 		// 初始等待时间
    int stepSecond;		  		// 递增时间
    int maxWaitSecond;  		// 最大等待时长
    int maxRetryCount;  		// 最大重试次数
    /**
     * Pause in milliseconds after each successful send; the constructor sets it to 0, which skips
     * the pause.
     */
    long sendIntervalMs;  		// 发送之间间隔事件
    /**
     * Handed to CheckerMsgQueue.poll as its wait argument; the constructor sets it to null.
     */
    Integer packWaitSecond;    // 等待打包时长
    static RetryDispatcher INSTANCE;

    public static RetryDispatcher getInstance() {
        return (RetryDispatcher) JniLib.cL(208);
    }

    /**
     * A non-null interval list must hold at least four entries: initial wait, step, maximum wait
     * and maximum retry count. A shorter list throws IndexOutOfBoundsException here.
     */
    private RetryDispatcher() {
        // 加载配置
        List<Integer> list = DispatchConfig.getInstance().getStrategy().getIntervals();
        if (list == null) {
            needRetry = false;
        } else {
            needRetry = true;
            initWaitSecond = list.get(0);
            stepSecond = list.get(1);
            maxWaitSecond = list.get(2);
            // A count of zero or less means no limit. For example, [2, 3, 10, 0] makes
            // maxRetryCount Integer.MAX_VALUE.
            maxRetryCount = list.get(3) > 0 ? list.get(3) : Integer.MAX_VALUE;
        }
        packWaitSecond = null;
        sendIntervalMs = 0L;
    }

    // 循环取出消息并发送，失败时按策略重试
    static void runForever(RetryDispatcher dispatcher) {
        while (true) {
            try {
                while (true) {
                    // Runs before every poll; if it throws, the catch below restarts the loop.
                    TransportManager.checkState();
                    CheckerMsg msg = CheckerMsgQueue.getInstance().poll(dispatcher.packWaitSecond);
                    CheckerMsg filtered = DispatchConfig.getInstance().getMessageFilter().filter(msg);
                    // A null from the filter drops the message without any send or callback.
                    if (filtered != null) {
                        int retry = 0;
                        while (true) {
                            if (DispatchConfig.getInstance().getSender().send(filtered)) {
                                CallbackHandler.getInstance();
                                CallbackRegistry.getInstance().notifyResult(filtered, true);
                                // The pause comes before the success log entry, so the next poll
                                // is delayed as well.
                                if (dispatcher.sendIntervalMs > 0L) {
                                    TimeUnit.MILLISECONDS.sleep(dispatcher.sendIntervalMs);
                                }
                                LogUtil.logValue(LogEvents.SEND_SUCCESS);
                                break;
                            }
                            CallbackHandler.getInstance();
                            CallbackRegistry.getInstance().notifyResult(filtered, false);
                            LogUtil.logValue(LogEvents.SEND_FAILURE);
                            // With needRetry false there is exactly one attempt. Otherwise there
                            // are at most maxRetryCount + 1 attempts, each followed by a failure
                            // notification.
                            if (!dispatcher.needRetry || retry >= dispatcher.maxRetryCount) {
                                break;
                            }
                            // Example with init 2, step 3, max 10: the waits before retries 1 to 5
                            // are 2, 5, 8, 10 and 10 seconds.
                            int waitSecond = dispatcher.initWaitSecond + dispatcher.stepSecond * retry;
                            if (waitSecond > dispatcher.maxWaitSecond) {
                                waitSecond = dispatcher.maxWaitSecond;
                            }
                            TimeUnit.SECONDS.sleep(waitSecond);
                            retry++;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Hands this instance to JniLib.cV with the number 207.
     */
    public final void start() {
        JniLib.cV(this, 207);
    }
}
