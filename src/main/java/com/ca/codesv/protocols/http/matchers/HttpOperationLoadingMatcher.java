/*
 * Matches a request's HTTP method by splitting the operation line on whitespace and passing the
 * first token to the chained string matcher, which also supplies all description text.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.sdk.Request;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts the first part of operation before first whitespace in operation of the request. To be used internally in fluent API of {@link HttpMatchers#method(org.hamcrest.Matcher)}.
 */
public class HttpOperationLoadingMatcher extends TypeSafeDiagnosingMatcher<Request> {
    private final static Logger logger = LoggerFactory.getLogger(HttpOperationLoadingMatcher.class);
    private Matcher<String> chainedMatcher;

    public HttpOperationLoadingMatcher(Matcher<String> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    protected boolean matchesSafely(Request item, Description mismatchDescription) {
        // For "GET /orders HTTP/1.1" the tokens are "GET", "/orders" and "HTTP/1.1"; a leading
        // space would make element 0 an empty token instead of the method.
        String[] splitStr = item.getOperation().split("\\s+");
        chainedMatcher.describeMismatch(splitStr[0], mismatchDescription);
        return chainedMatcher.matches(splitStr[0]);
    }

    public void describeTo(Description description) {
        chainedMatcher.describeTo(description);
    }
}
