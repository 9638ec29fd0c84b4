/*
 * Names the two outcomes of a send attempt for log entries.
 */
package com.misarel.everisk.util;

/**
 * Events that the dispatcher writes to the log through LogUtil.logValue.
 */
public enum LogEvents {
    SEND_SUCCESS,
    SEND_FAILURE
}
