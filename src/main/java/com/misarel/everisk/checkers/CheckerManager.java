/*
 * Tracks running checkers in a shared concurrent map and runs the heartbeat: setKeepAlive puts a
 * timer-backed checker under the keepalive name, and each tick builds a fresh heartbeat message
 * and hands it to TransportManager.canSend.
 */
package com.misarel.everisk.checkers;

import com.misarel.everisk.transport.TransportManager;
import com.misarel.everisk.transport.receiver.KeepAliveReceiver;
import com.misarel.everisk.util.ObjectHandler;

import java.io.Closeable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the running checkers by name. A checker stops when it is closed.
 */
public final class CheckerManager {

    /**
     * The keepalive receiver's name, used as checker name, type, category and detail of every
     * heartbeat, so the transport routes and admits it as a heartbeat.
     */
    public static final String KEEPALIVE = new KeepAliveReceiver().getName();
    private static final long HEARTBEAT_PERIOD_MS = 60 * 1000;

    public static Map<String, Object> checkers = new ConcurrentHashMap<>();
    private static CheckerManager instance;

    private CheckerManager() {
    }

    public static synchronized CheckerManager getInstance() {
        if (instance == null) {
            instance = new CheckerManager();
        }
        return instance;
    }

    /**
     * The content is the current time in milliseconds; heartbeats are marked not to be persisted.
     */
    public static CheckerMsg newHeartbeat() {
        CheckerMsg msg = new CheckerMsg(KEEPALIVE, KEEPALIVE, KEEPALIVE,
                String.valueOf(System.currentTimeMillis()), KEEPALIVE);
        msg.needPersist = false;
        return msg;
    }

    /**
     * On, a heartbeat goes out at once and then every 60 s; off, the heartbeat stops. Turning it on
     * again replaces the running heartbeat checker, which is stopped.
     */
    public final synchronized void setKeepAlive(boolean on) {
        // put returns the checker it displaced and remove the one it took out, either possibly
        // null, and that object goes to ObjectHandler.handle.
        ObjectHandler.handle(on ? checkers.put(KEEPALIVE, new HeartbeatChecker()) : checkers.remove(KEEPALIVE));
    }

    private static final class HeartbeatChecker implements Closeable {
        /**
         * A daemon timer, so it never keeps the process alive.
         */
        private final Timer timer = new Timer(KEEPALIVE, true);

        HeartbeatChecker() {
            // schedule runs at fixed delay: the first tick runs at once, then each one 60 s after
            // the previous one ran, so a late tick shifts the later ones instead of catching up.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    TransportManager.canSend(newHeartbeat());
                }
            }, 0, HEARTBEAT_PERIOD_MS);
        }

        @Override
        public void close() {
            timer.cancel();
        }
    }
}
