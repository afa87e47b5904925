/*
 * Keeps one IpvConnectedServer per protocol class and connection. A server is created on the first
 * withConnection for that pair, and it is started at once if the whole server is running. Start,
 * stop, resetAll and getVerifications pass to every connected server in creation order. The map
 * and the started flag are touched only while holding this object's monitor.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.ProtocolServer;
import com.ca.codesv.api.Verification;
import com.ca.codesv.api.VirtualServer;
import com.ca.codesv.sdk.Connection;
import com.ca.codesv.sdk.Protocol;
import com.ca.codesv.sdk.ResponseBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine's virtual server: one connected server per protocol and connection.
 */
public class IpvVirtualServer implements VirtualServer {

    /**
     * The key is the list [protocol class, connection], so list equality lets equal connections of
     * one protocol class share a server. LinkedHashMap keeps creation order for the loops below.
     */
    private final Map<List<Object>, IpvConnectedServer<?, ?>> servers = new LinkedHashMap<>();
    /**
     * True between start and stop, so servers created in that window start immediately.
     */
    private boolean started;

    @Override
    public <T extends Connection, R extends ResponseBuilder> ProtocolServer<T, R> forProtocol(final Protocol<T, R> protocol) {
        return new ProtocolServer<T, R>() {
            @Override
            @SuppressWarnings("unchecked")
            public ConnectedServer<R> withConnection(T connection) {
                // Uses the same monitor as the synchronized methods, so no server is added while
                // start, stop or resetAll is looping over the map.
                synchronized (IpvVirtualServer.this) {
                    List<Object> key = Arrays.<Object>asList(protocol.getClass(), connection);
                    IpvConnectedServer<T, R> server = (IpvConnectedServer<T, R>) servers.get(key);
                    if (server == null) {
                        server = new IpvConnectedServer<T, R>(connection, protocol);
                        servers.put(key, server);
                        // Without this, a connection first requested after start would stay
                        // stopped.
                        if (started) {
                            server.start();
                        }
                    }
                    return server;
                }
            }
        };
    }

    @Override
    public synchronized void start() {
        started = true;
        for (IpvConnectedServer<?, ?> server : servers.values()) {
            server.start();
        }
    }

    @Override
    public synchronized void stop() {
        started = false;
        for (IpvConnectedServer<?, ?> server : servers.values()) {
            server.stop();
        }
    }

    @Override
    public synchronized void resetAll() {
        // Leaves the started flag alone, so reset servers keep running.
        for (IpvConnectedServer<?, ?> server : servers.values()) {
            server.resetAll();
        }
    }

    @Override
    public synchronized List<Verification> getVerifications() {
        // Builds a new list on each call that joins each server's verifications in creation order.
        List<Verification> verifications = new ArrayList<>();
        for (IpvConnectedServer<?, ?> server : servers.values()) {
            verifications.addAll(server.getVerifications());
        }
        return verifications;
    }
}
