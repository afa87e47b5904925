/*
 * Creates virtual servers, and each call returns a new engine IpvVirtualServer.
 */
package com.ca.codesv.api;

import com.ca.codesv.engine.IpvVirtualServer;

/**
 * Creates virtual servers.
 */
public class VirtualServerFactory {

    public static VirtualServer getVirtualServer() {
        return new IpvVirtualServer();
    }
}
