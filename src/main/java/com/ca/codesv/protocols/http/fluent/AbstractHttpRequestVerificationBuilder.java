package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.sdk.Request;
import org.hamcrest.Matcher;

/**
 * Describes the requests to count and how often they must have come.
 */
public abstract class AbstractHttpRequestVerificationBuilder {

    protected final ApiWrapper apiWrapper;

    protected AbstractHttpRequestVerificationBuilder(ApiWrapper apiWrapper) {
        this.apiWrapper = apiWrapper;
    }

    public abstract AbstractHttpRequestVerificationBuilder matchesMessage(Matcher<Request> requestMessage);

    public abstract void invoked(Matcher<Integer> countMatcher);
}
