package com.ca.codesv.protocols.http;

import com.ca.codesv.protocols.http.agent.InterceptingSocketImpl;
import com.ca.codesv.sdk.ClientRequestHandler;
import com.ca.codesv.sdk.Interceptor;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Intercepts the client sockets of this JVM that connect to the host and port of one
 * {@link HttpConnection}, by host name as written: while interception runs, they are served
 * in-process by its handler instead of reaching the network.
 */
public class HttpInterceptor implements Interceptor {

    private static final ConcurrentMap<String, HttpInterceptor> RUNNING = new ConcurrentHashMap<>();

    private final HttpConnection connection;
    private volatile ClientRequestHandler handler;

    public HttpInterceptor(HttpConnection connection) {
        this.connection = connection;
    }

    /**
     * @return the running interceptor of the host and port, or null
     */
    public static HttpInterceptor find(String host, int port) {
        return RUNNING.get(key(host, port));
    }

    private static String key(String host, int port) {
        return host.toLowerCase(Locale.ROOT) + ":" + port;
    }

    @Override
    public void startInterception(ClientRequestHandler handler) {
        this.handler = handler;
        InterceptingSocketImpl.install();
        RUNNING.put(key(connection.getHost(), connection.getPort()), this);
    }

    @Override
    public void stopInterception() {
        RUNNING.remove(key(connection.getHost(), connection.getPort()), this);
    }

    public ClientRequestHandler getHandler() {
        return handler;
    }

    public String getHost() {
        return connection.getHost();
    }

    public int getPort() {
        return connection.getPort();
    }

    /**
     * @return the HTTPS configuration, or null for plain HTTP
     */
    public HttpConnection.HttpsConfiguration getHttpsConfiguration() {
        return connection.isSecure() ? connection.getHttpsConfiguration() : null;
    }
}
