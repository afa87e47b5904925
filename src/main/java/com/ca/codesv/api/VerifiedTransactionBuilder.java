package com.ca.codesv.api;

import com.ca.codesv.sdk.ResponseBuilder;
import org.hamcrest.Matcher;

/**
 * Describes how often matching requests are expected.
 */
public interface VerifiedTransactionBuilder<R extends ResponseBuilder> {

    void invoked(Matcher<Integer> countMatcher);
}
