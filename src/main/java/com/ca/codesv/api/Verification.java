package com.ca.codesv.api;

import com.ca.codesv.sdk.Request;
import org.hamcrest.Matcher;

/**
 * How often requests matching a matcher were expected and seen.
 */
public interface Verification {

    int observedInvocationCount();

    Matcher<Integer> expectedInvocationsMatcher();

    Matcher<Request> getRequestMatcher();

    String getRequestDescription();
}
