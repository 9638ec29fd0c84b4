/*
 * Pairs an endpoint's candidate URLs with the short name that identifies it.
 */
package com.misarel.everisk.transport.receiver;

import java.util.List;

/**
 * An endpoint of the report server: the URLs that serve it, and its name.
 */
public interface Receiver {

    List<String> getPaths();

    String getName();
}
