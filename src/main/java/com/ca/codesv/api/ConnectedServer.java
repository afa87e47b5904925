/*
 * Declares the API of one connection's virtual server. The virtualize and verify methods each
 * start a builder from a request predicate or a Hamcrest matcher, and getVerifications lists the
 * stored checks. Start, stop and the two reset methods control the server's lifecycle.
 */
package com.ca.codesv.api;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.ResponseBuilder;
import com.ca.codesv.sdk.function.Predicate;
import java.util.List;
import org.hamcrest.Matcher;

/**
 * The virtual server of one connection.
 */
public interface ConnectedServer<R extends ResponseBuilder> {

    VirtualTransactionBuilder<R> virtualizeRequestsMatching(Predicate<Request> requestPredicate);

    VirtualTransactionBuilder<R> virtualizeRequestsMatching(Matcher<Request> matcher);

    VirtualTransactionBuilder<R> virtualizeAllRequests();

    VerifiedTransactionBuilder<R> verifyInvokedRequestMatching(Predicate<Request> requestPredicate);

    VerifiedTransactionBuilder<R> verifyInvokedRequestMatching(Matcher<Request> matcher);

    List<Verification> getVerifications();

    void start();

    void stop();

    void resetAllTracking();

    void resetAll();
}
