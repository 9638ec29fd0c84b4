/*
 * Builds a receiver's URLs by joining each configured server base with one endpoint path, and
 * keeps that path in a field.
 */
package com.misarel.everisk.transport.receiver;

import java.util.ArrayList;
import java.util.List;

/**
 * A receiver on the report servers named by the setting report.server: base URLs split by
 * commas, tried in order.
 */
public abstract class ApiReceiver implements Receiver {

    private static final String SERVER_SETTING = "report.server";
    /**
     * The endpoint path last given to buildPaths; the receiver's name is its last segment.
     */
    String endpoint;

    protected final List<String> buildPaths(String endpoint) {
        this.endpoint = endpoint;
        List<String> paths = new ArrayList<>();
        String servers = System.getProperty(SERVER_SETTING);
        if (servers != null) {
            for (String base : servers.split(",")) {
                if (!base.trim().isEmpty()) {
                    paths.add(base.trim() + endpoint);
                }
            }
        }
        return paths;
    }
}
