/*
 * Mutable holder of a response's headers as a multimap, its raw body and its delay. The body stays
 * null and the delay stays zero until they are set.
 */
package com.ca.codesv.sdk;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

/**
 * A response in the protocol's raw form.
 */
public class RawResponse {

    private ListMultimap<String, String> meta = ArrayListMultimap.create();
    private RawBody rawBody;
    private long delay;

    public ListMultimap<String, String> getMeta() {
        return meta;
    }

    public RawBody getRawBody() {
        return rawBody;
    }

    public void setRawBody(RawBody rawBody) {
        this.rawBody = rawBody;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
