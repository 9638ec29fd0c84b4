/*
 * Holds the host app's context, the app id and an enabled flag; init starts the agent by
 * refreshing the transport's readiness, setting the flow mode, queuing a first heartbeat and
 * starting the retry dispatcher.
 */
package com.misarel.everisk;

import android.content.Context;

import com.misarel.everisk.checkers.CheckerManager;
import com.misarel.everisk.transport.TransportManager;
import com.misarel.everisk.transport.dispatch.RetryDispatcher;
import com.misarel.everisk.transport.flowcontrol.FlowControlManager;

/**
 * The agent's state: the host app's context, its app id, and whether reporting is enabled.
 */
public final class Agent {

    private static Context context;
    private static String appId;
    private static volatile boolean enabled;

    /**
     * Starts in ONLY_KEEPALIVE: one heartbeat goes out, and the server's reply decides whether the
     * other messages may follow. The dispatcher thread is started once however often this is called.
     */
    public static synchronized void init(Context ctx, String id) {
        // Only the application context is kept, so no shorter-lived context passed in is held.
        context = ctx.getApplicationContext();
        appId = id;
        enabled = true;
        // initialize reads enabled and the context, so both must be set before this line.
        TransportManager.initialize();
        FlowControlManager.getInstance().setFlowMode(FlowControlManager.isSupported()
                ? FlowControlManager.FlowMode.ONLY_KEEPALIVE : FlowControlManager.FlowMode.FULL_START);
        TransportManager.canSend(CheckerManager.newHeartbeat());
        RetryDispatcher.getInstance().start();
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppId() {
        return appId;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Changing the flag does not touch the transport by itself; it takes effect there at the next
     * TransportManager.initialize.
     */
    public static void setEnabled(boolean enable) {
        enabled = enable;
    }
}
