/*
 * Guards one ready flag with the class lock: initialize sets it from the agent and wakes the
 * threads blocked in checkState, and canSend admits messages to the queue only while it is set.
 */
package com.misarel.everisk.transport;

import com.misarel.everisk.Agent;
import com.misarel.everisk.checkers.CheckerManager;
import com.misarel.everisk.checkers.CheckerMsg;
import com.misarel.everisk.transport.flowcontrol.FlowControlManager;
import com.misarel.everisk.transport.queue.CheckerMsgQueue;

/**
 * Lets messages into the queue while the agent is ready, and holds the dispatcher while it is not.
 */
public final class TransportManager {

    private static boolean ready;

    /**
     * Reads the agent's state again: ready when it is enabled and has a context.
     */
    public static synchronized void initialize() {
        // Evaluated at call time; a later change of the agent needs another call.
        ready = Agent.isEnabled() && Agent.getContext() != null;
        // Wakes every thread blocked in checkState so it sees the new value.
        TransportManager.class.notifyAll();
    }

    public static synchronized boolean isReady() {
        return ready;
    }

    /**
     * Waits while the agent is not ready, so the dispatcher sleeps after a stop.
     */
    public static synchronized void checkState() throws InterruptedException {
        // The loop checks again after each wake, since wait may return without a notify.
        while (!ready) {
            TransportManager.class.wait();
        }
    }

    /**
     * Before the server allowed a full start only heartbeats pass.
     */
    public static boolean canSend(CheckerMsg msg) {
        // Heartbeats pass in any flow mode; other messages need isStarted. True is returned once
        // offered, whether or not the queue took the message.
        if (!isReady() || !(CheckerManager.KEEPALIVE.equals(msg.type) || FlowControlManager.getInstance().isStarted())) {
            return false;
        }
        CheckerMsgQueue.getInstance().offer(msg);
        return true;
    }
}
