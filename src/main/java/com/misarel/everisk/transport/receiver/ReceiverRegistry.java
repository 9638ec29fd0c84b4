/*
 * Keeps Receiver objects in a HashMap keyed by String behind a private constructor, and looks one
 * up for a given URL. getInstance, addReceiver and getReceiver each pass their work to JniLib, and
 * addReceiver is private, so registration happens only inside this class.
 */
package com.misarel.everisk.transport.receiver;

import com.fkp.andjni.JniLib;

import java.util.HashMap;
import java.util.Map;

public final class ReceiverRegistry {
    private Map<String, Receiver> receivers = new HashMap<>();

    private static ReceiverRegistry instance;
    private ReceiverRegistry(){}

    public static ReceiverRegistry getInstance(){
        return (ReceiverRegistry) JniLib.cL(187);
    }

    /**
     * 根据具体场景注册的receiver
     */
    private void addReceiver(Receiver receiver) {
        JniLib.cV(this, receiver, 188);
    }

    /**
     * 根据url获取响应的listener
     */
    public final Receiver getReceiver(String url) {
        return (Receiver) JniLib.cL(this, url, 186);
    }



}
