package com.ca.codesv.sdk;

/**
 * Bytes of a message: the whole message as sent, and its payload.
 */
public class RawBody {

    private final byte[] body;
    private final byte[] payload;

    public RawBody(byte[] body, byte[] payload) {
        this.body = body;
        this.payload = payload;
    }

    public byte[] getBody() {
        return body;
    }

    public byte[] getPayload() {
        return payload;
    }
}
