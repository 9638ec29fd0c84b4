/*
 * Three no-op default hooks a listener can override: onFailure for a failed send, onSuccess then
 * onResponse for a successful one.
 */
package com.misarel.everisk.transport.callback;

import com.misarel.everisk.checkers.CheckerMsg;

/**
 * Hears the result of each send; a listener implements only what it needs.
 */
public interface CallbackListener {

    default void onSuccess(CheckerMsg msg) {
    }

    default void onFailure(CheckerMsg msg) {
    }

    default void onResponse(CheckerMsg msg) {
    }
}
