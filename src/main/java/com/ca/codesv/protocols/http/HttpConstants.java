package com.ca.codesv.protocols.http;

/**
 * Constants of the HTTP protocol.
 */
public final class HttpConstants {

    /**
     * Charset of bodies that name none.
     */
    public static final String DEFAULT_CHARSET = "UTF-8";

    private HttpConstants() {
    }
}
