/*
 * Holds the three pluggable parts that RetryDispatcher reads: a message filter, a send strategy
 * and a sender. By default the filter passes messages through unchanged, the strategy's intervals
 * come from JniLib, and sending goes to a DefaultDispatcher. Only getters are present, so each
 * instance keeps these defaults.
 */
package com.misarel.everisk.transport.dispatch.config;

import com.misarel.everisk.checkers.CheckerMsg;
import com.fkp.andjni.JniLib;

import java.util.List;

public final class DispatchConfig {

    private static DispatchConfig INSTANCE;

    private MessageFilter messageFilter = new MessageFilter() {
        @Override
        public final CheckerMsg filter(CheckerMsg checkerMsg) {
            // Identity filter: RetryDispatcher drops a message only on null, so with this default
            // every polled message is sent.
            return checkerMsg;
        }
    };
    private SendStrategy strategy = new SendStrategy() {

        private static List<Integer> loadDefaults() {
            return (List) JniLib.cL(205);
        }

        @Override
        public final List<Integer> getIntervals() {
            // RetryDispatcher's constructor reads this list: null turns retries off, otherwise the
            // first four entries configure them.
            return (List) JniLib.cL(this, 204);
        }
    };
    private SendListener listener = new SendListener() {
    };
    private DispatchGate sender = new DefaultDispatcher();

    private DispatchConfig() {
    }

    public final MessageFilter getMessageFilter() {
        return this.messageFilter;
    }

    public final SendStrategy getStrategy() {
        return strategy;
    }

    public final DispatchGate getSender() {
        return this.sender;
    }

    public static DispatchConfig getInstance() {
        return (DispatchConfig) JniLib.cL(206);
    }
}
