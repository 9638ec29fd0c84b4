package com.misarel.everisk.transport.dispatch.config;

/**
 * Marks a listener of the dispatcher's sends.
 */
public interface SendListener {
}
