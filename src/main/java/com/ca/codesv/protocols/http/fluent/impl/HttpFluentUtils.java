package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.protocols.http.HttpConnection;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Splits the URLs given to the fluent API into a connection and a path.
 */
public final class HttpFluentUtils {

    private HttpFluentUtils() {
    }

    /**
     * @param url such as {@code https://example.com/users}
     * @return a connection to the URL's host and port; the port defaults to 443 for https and
     * to 80 otherwise
     */
    public static HttpConnection createConnection(String url) {
        URL parsed = parse(url);
        int port = parsed.getPort();
        if (port < 0) {
            port = "https".equalsIgnoreCase(parsed.getProtocol()) ? 443 : 80;
        }
        return HttpConnection.to(parsed.getHost()).port(port);
    }

    /**
     * @param url such as {@code http://example.com/users/{id}?q=1}
     * @return the path of the URL, {@code /users/{id}}; "/" when it has none
     */
    public static String createPath(String url) {
        String path = parse(url).getPath();
        return path.isEmpty() ? "/" : path;
    }

    /**
     * Unlike {@link java.net.URI}, {@link URL} accepts the braces of path templates.
     */
    private static URL parse(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid URL: " + url, e);
        }
    }
}
