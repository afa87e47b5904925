/*
 * Matches a request's path by splitting the operation line on whitespace and passing the second
 * token to the chained string matcher, which also supplies all description text.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.sdk.Request;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts the second part of operation after first group of whitespace in operation of the request. To be used internally in fluent API of {@link HttpMatchers#path(org.hamcrest.Matcher)}.
 */
public class HttpPathLoadingMatcher extends TypeSafeDiagnosingMatcher<Request> {
    private final static Logger logger = LoggerFactory.getLogger(HttpPathLoadingMatcher.class);
    private Matcher<String> chainedMatcher;

    public HttpPathLoadingMatcher(Matcher<String> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    protected boolean matchesSafely(Request item, Description mismatchDescription) {
        // For "GET /orders HTTP/1.1" element 1 is "/orders"; the operation must have a whitespace
        // run after its first token, otherwise element 1 does not exist and indexing throws
        // ArrayIndexOutOfBoundsException.
        String[] splitStr = item.getOperation().split("\\s+");
        chainedMatcher.describeMismatch(splitStr[1], mismatchDescription);
        return chainedMatcher.matches(splitStr[1]);
    }

    public void describeTo(Description description) {
        chainedMatcher.describeTo(description);
    }
}
