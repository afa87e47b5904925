package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;
import org.hamcrest.Matcher;

/**
 * Matches HTTP requests and carries the parser to run on a matched one.
 */
public interface RequestMessageMatcher extends Matcher<Request> {

    Consumer<Request> getRequestParser();
}
