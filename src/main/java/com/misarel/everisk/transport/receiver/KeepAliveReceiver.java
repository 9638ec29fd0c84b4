/*
 * Receiver for the keep-alive API path: getPaths passes that fixed path to the inherited
 * buildPaths, and getName returns what JniLib.cL yields for this instance.
 */
package com.misarel.everisk.transport.receiver;

import com.fkp.andjni.JniLib;

import java.util.List;

public final class KeepAliveReceiver extends ApiReceiver {

    @Override
    public final List<String> getPaths() {
        return buildPaths("/everisk/api/v4/receiver/keepalive");
    }

    @Override
    public final String getName() {
        return (String) JniLib.cL(this, 190);
    }
}
