package com.ca.codesv.engine;

import com.ca.codesv.sdk.Request;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every request that came to a connected server, for verifications declared after the calls.
 */
class LiveRequestTracker {

    private final List<Request> requests = new CopyOnWriteArrayList<Request>();

    void addTransformedRequest(Request request) {
        requests.add(request);
    }

    List<Request> getRequests() {
        return requests;
    }

    void reset() {
        requests.clear();
    }
}
