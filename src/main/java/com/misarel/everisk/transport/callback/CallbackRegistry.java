/*
 * Keeps listeners paired with an optional checker name and calls the matching ones for each send
 * result.
 */
package com.misarel.everisk.transport.callback;

import android.util.Pair;

import com.misarel.everisk.checkers.CheckerMsg;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered listeners how each send ended.
 */
public final class CallbackRegistry {

    private static final CallbackRegistry instance = new CallbackRegistry();
    /**
     * Copy-on-write, so notifyResult walks a snapshot and a listener registered during a round is
     * first called in the next one.
     */
    private final List<Pair<CallbackListener, String>> listeners = new CopyOnWriteArrayList<>();

    public static CallbackRegistry getInstance() {
        return instance;
    }

    /**
     * The listener hears the messages of the named checker, or every message when the name is null.
     */
    public static void registerListener(CallbackListener listener, String checkerName) {
        // A listener registered twice is called twice.
        instance.listeners.add(new Pair<>(listener, checkerName));
    }

    public final void notifyResult(CheckerMsg msg, boolean success) {
        for (Pair<CallbackListener, String> pair : listeners) {
            // A message without a checkerName reaches only listeners registered with null.
            if (pair.second != null && !pair.second.equals(msg.checkerName)) {
                continue;
            }
            if (success) {
                // Success calls onSuccess and then onResponse, in that order; failure calls only
                // onFailure.
                pair.first.onSuccess(msg);
                pair.first.onResponse(msg);
            } else {
                pair.first.onFailure(msg);
            }
        }
    }
}
