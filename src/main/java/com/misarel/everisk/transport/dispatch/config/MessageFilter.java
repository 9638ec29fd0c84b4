/*
 * Lets code change or drop each outgoing message before the dispatcher hands it on.
 */
package com.misarel.everisk.transport.dispatch.config;

import com.misarel.everisk.checkers.CheckerMsg;

/**
 * Decides what the dispatcher sends: the message as given, another one, or null to skip it.
 */
public interface MessageFilter {

    CheckerMsg filter(CheckerMsg checkerMsg);
}
