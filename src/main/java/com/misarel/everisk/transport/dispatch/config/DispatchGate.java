/*
 * Gives the dispatcher one pluggable send step, judged by a single boolean result.
 */
package com.misarel.everisk.transport.dispatch.config;

import com.misarel.everisk.checkers.CheckerMsg;

/**
 * Sends one message; true when the server took it.
 */
public interface DispatchGate {

    boolean send(CheckerMsg msg);
}
