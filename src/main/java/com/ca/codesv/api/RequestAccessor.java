package com.ca.codesv.api;

import com.ca.codesv.sdk.Request;

/**
 * Gives the request that the current thread is matching.
 */
public interface RequestAccessor {

    Request getThreadRequest();
}
