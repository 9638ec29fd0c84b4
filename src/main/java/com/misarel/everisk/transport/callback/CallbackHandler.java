/*
 * Returns one shared handler, and each call first makes sure the MessageFlusher and
 * FlowControlManager singletons exist.
 */
package com.misarel.everisk.transport.callback;

import com.misarel.everisk.transport.flowcontrol.FlowControlManager;
import com.misarel.everisk.transport.queue.store.MessageFlusher;

/**
 * Makes sure that the listeners the SDK registers itself exist before results are told.
 */
public final class CallbackHandler {

    private static final CallbackHandler instance = new CallbackHandler();

    public static CallbackHandler getInstance() {
        // Called only for their side effect; the returned objects are dropped.
        MessageFlusher.getInstance();
        FlowControlManager.getInstance();
        return instance;
    }
}
