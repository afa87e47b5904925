/*
 * Holds a raw request body, an operation name, a creation time in epoch milliseconds taken at
 * construction, and string metadata that may hold several values per key.
 */
package com.ca.codesv.sdk;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

/**
 * Simply wraps over a request bytes with some metadata.
 */
public class RawRequest {

    /**
     * Starts empty, and setMeta never leaves it null.
     */
    private ListMultimap<String, String> meta = ArrayListMultimap.create();

    /**
     * Null until setRawBody is called.
     */
    private RawBody rawBody;

    private long creationTimestamp;

    private String operationName;

    public RawRequest() {
        this.creationTimestamp = System.currentTimeMillis();
    }

    public ListMultimap<String, String> getMeta() {
        return meta;
    }

    /**
     * A null argument resets meta to a fresh empty multimap, so getMeta never returns null; a
     * non-null map is kept by reference, not copied.
     */
    public void setMeta(ListMultimap<String, String> meta) {
        // make sure we don't set meta to null
        if (meta != null) {
            this.meta = meta;
        } else {
            this.meta = ArrayListMultimap.create();
        }
    }

    public RawBody getRawBody() {
        return rawBody;
    }

    public void setRawBody(RawBody rawBody) {
        this.rawBody = rawBody;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }
}
