/*
 * Holds one request per thread in a static ThreadLocal shared by all instances. Building an
 * instance sets the request for the current thread, getThreadRequest reads it back and fails if it
 * is unset, and clearThreadRequest removes it.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.RequestAccessor;
import com.ca.codesv.sdk.Request;

/**
 * Hamcrest matchers can act against a context: the request held for the current thread.
 */
class RequestMatcherContext implements RequestAccessor {

    private static final ThreadLocal<Request> threadRequest = new ThreadLocal<>();

    public RequestMatcherContext(Request request) {
        if (request == null) {
            throw new IllegalArgumentException("Request cannot be null");
        }
        threadRequest.set(request);
    }

    @Override
    public Request getThreadRequest() {
        Request request = threadRequest.get();
        if (request != null) {
            return request;
        } else {
            // Reached on a thread where no instance was built, or after the request was cleared.
            throw new IllegalStateException("No request found for the current thread");
        }
    }

    static void clearThreadRequest() {
        threadRequest.remove();
    }
}
