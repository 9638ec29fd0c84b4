/*
 * Tracks a FlowMode and changes it according to the keep_running flag in server responses. When
 * isSupported() is true at construction, a CallbackListener is registered so responses reach its
 * onResponse; onFailure does nothing. dealFlowControl parses the response JSON. A missing or true
 * keep_running moves ONLY_KEEPALIVE to FULL_START and turns keep-alive on. A false value sets
 * STOP_RUNNING, disables Agent, calls TransportManager.initialize and passes each registered
 * checker to ObjectHandler.handle. The singleton is created lazily with double-checked locking.
 */
package com.misarel.everisk.transport.flowcontrol;

import com.misarel.everisk.Agent;
import com.misarel.everisk.checkers.CheckerMsg;
import com.misarel.everisk.checkers.CheckerManager;
import com.misarel.everisk.transport.TransportManager;
import com.misarel.everisk.transport.callback.CallbackListener;
import com.misarel.everisk.transport.callback.CallbackRegistry;
import com.misarel.everisk.util.ObjectHandler;
import com.fkp.andjni.JniLib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 流量控制管理类
 */
public class FlowControlManager {
    private static JSONObject flowConfig = null;
    /**
     * volatile is required for the double-checked locking in getInstance, so no thread sees a
     * partly constructed instance.
     */
    private static volatile FlowControlManager flowControlManager = null;
    /**
     * Starts as null. Only the false branch changes a null mode, because the promotion branches
     * require ONLY_KEEPALIVE.
     */
    private FlowMode flowMode = null;
    private static boolean enableFlowControl;
    private static boolean onlyReportOnce = false;
    private CallbackListener callbackListener;

    private FlowControlManager() {
        this.callbackListener = new CallbackListener() {
            @Override
            public final void onFailure(CheckerMsg msg) {
            }

            @Override
            public final void onResponse(CheckerMsg checkerMsg) {
                JniLib.cV(this, checkerMsg, 209);
            }
        };

        // If unsupported, no listener is registered and server responses never reach this
        // instance.
        if (isSupported())
            CallbackRegistry.registerListener(this.callbackListener, null);
    }

    public static FlowControlManager getInstance() {
        if (flowControlManager == null) {
            synchronized (FlowControlManager.class) {
                if (flowControlManager == null) {
                    flowControlManager = new FlowControlManager();
                }
            }
        }
        return flowControlManager;
    }

    public final FlowMode getFlowMode() {
        return flowMode;
    }

    public final void setFlowMode(FlowMode flowMode) {
        this.flowMode = flowMode;
    }

    public final void dealFlowControl(CheckerMsg checkerMsg) {
        String response;
        JSONObject json;
        try {
            response = checkerMsg.getResponse();
            if (response != null) {
                json = new JSONObject(response);
            } else
                json = new JSONObject();
            if (json.has("keep_running")) {
                // org.json's getBoolean accepts booleans and the strings "true" and "false". Any
                // other value throws JSONException, which leaves the mode unchanged.
                boolean keepRunning = json.getBoolean("keep_running");
                // 当前如果已经是方案1,而后台返回的是true,那么更新为方案2
                if (keepRunning) {
                    if (flowMode == FlowMode.ONLY_KEEPALIVE) {
                        this.flowMode = FlowMode.FULL_START;
                        // 改变KeepAlive开关状态
                        CheckerManager.getInstance().setKeepAlive(true);
                    }
                }
                // 如果后台返回false,则按照3处理
                if (!keepRunning) {
                    // STOP_RUNNING is set whatever the previous mode was, including null.
                    this.flowMode = FlowMode.STOP_RUNNING;

                    Agent.setEnabled(false);
                    TransportManager.initialize();
                    // The null and size check keeps the loop from failing when no checkers are
                    // registered.
                    if (CheckerManager.checkers != null && CheckerManager.checkers.size() > 0) {
                        for (String name :
                                CheckerManager.checkers.keySet()) {
                            ObjectHandler.handle(CheckerManager.checkers.get(name));
                        }
                    }
                }
            } else {
                // A response without keep_running is treated like true.
                if (flowMode == FlowMode.ONLY_KEEPALIVE) {
                    this.flowMode = FlowMode.FULL_START;
                    // 改变KeepAlive开关状态
                    CheckerManager.getInstance().setKeepAlive(true);
                }
            }
        } catch (JSONException e) {
        }
    }

    public enum FlowMode {
        /**
         * 只发送心跳包
         */
        ONLY_KEEPALIVE,
        /**
         * 开启所有
         */
        FULL_START,
        /**
         * 停止监控
         */
        STOP_RUNNING
    }

    public static boolean isSupported() {
        return JniLib.cZ(211);
    }

    public final boolean isStarted() {
        return JniLib.cZ(this, 210);
    }
}
