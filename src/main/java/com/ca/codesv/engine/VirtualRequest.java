/*
 * Keeps a transaction's request matcher, its optional parsers, and its expected and observed
 * invocation counts, and exposes them as a Verification. A null matcher stands for a match-all
 * transaction: getRequestMatcher then returns an identity matcher, while
 * getConstructorRequestMatcher returns null. Counts are kept in an AtomicInteger, so pool threads
 * can record invocations at the same time.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.Verification;
import com.ca.codesv.engine.matchers.IdentityMatcher;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Composition;
import com.ca.codesv.sdk.function.Consumer;

import java.util.concurrent.atomic.AtomicInteger;

import org.hamcrest.Matcher;

/**
 * Request part of a virtual transaction, also used for verification:
 * - {@link #requestMatcher} - matches the request
 * - {@link #invocationCountMatcher} - expected number of invocations
 */
class VirtualRequest implements Verification {

    private Matcher<Request> requestMatcher;
    private Consumer<Request> requestParser;
    private Matcher<Integer> invocationCountMatcher;
    private AtomicInteger invocationCount;

    VirtualRequest(Matcher<Request> requestMatcher) {
        this.requestMatcher = requestMatcher;

        this.requestParser = null;
        this.invocationCountMatcher = null;
        this.invocationCount = new AtomicInteger();
    }

    Matcher<Request> getConstructorRequestMatcher() {
        return requestMatcher;
    }

    Consumer<Request> getRequestParser() {
        // When no parser was added, a do-nothing consumer is returned, so callers can run it
        // without checking for null.
        return (requestParser != null) ? requestParser : new Consumer<Request>() {
            @Override
            public void accept(Request input) {
                // do nothing
            }
        };
    }

    void addRequestParser(Consumer<Request> parser) {
        if (requestParser == null) {
            requestParser = parser;
        } else {
            // A later parser is chained after the existing one through Composition instead of
            // replacing it.
            requestParser = Composition.compose(requestParser).andThen(parser);
        }
    }

    void setInvocationCountMatcher(Matcher<Integer> countMatcher) {
        this.invocationCountMatcher = countMatcher;
    }

    boolean isVerifyingInvocationCount() {
        // Tracking stays off until a count matcher is set, and setting null turns it off again.
        return invocationCountMatcher != null;
    }

    void trackInvocation() {
        invocationCount.incrementAndGet();
    }

    void resetInvocationCount() {
        invocationCount.set(0);
    }

    @Override
    public int observedInvocationCount() {
        return invocationCount.get();
    }

    @Override
    public Matcher<Integer> expectedInvocationsMatcher() {
        return invocationCountMatcher;
    }

    @Override
    public Matcher<Request> getRequestMatcher() {
        return (requestMatcher != null) ? requestMatcher : IdentityMatcher.<Request>identity();
    }

    @Override
    public String getRequestDescription() {
        return getRequestMatcher().toString();
    }

}
