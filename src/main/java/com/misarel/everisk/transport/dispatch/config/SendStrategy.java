/*
 * Packs retry timing into one ordered integer list, so each value's meaning comes from its
 * position.
 */
package com.misarel.everisk.transport.dispatch.config;

import java.util.List;

/**
 * The retry waits: first wait, step and cap in seconds, then the retry count; null for no retry.
 */
public interface SendStrategy {

    List<Integer> getIntervals();
}
