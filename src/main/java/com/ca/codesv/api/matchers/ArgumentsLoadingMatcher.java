/*
 * Matches a request by handing the multimap from its getArguments to a chained matcher.
 * RequestLoadingMatcher does the matching and names the part "arguments" in descriptions.
 */
package com.ca.codesv.api.matchers;

import com.ca.codesv.sdk.Request;
import com.google.common.collect.ListMultimap;
import org.hamcrest.Matcher;

/**
 * Hands the request's arguments to the chained matcher.
 */
public class ArgumentsLoadingMatcher extends RequestLoadingMatcher {

    public ArgumentsLoadingMatcher(Matcher<ListMultimap<String, String>> chainedMatcher) {
        super("arguments", chainedMatcher);
    }

    @Override
    ListMultimap<String, String> load(Request request) {
        return request.getArguments();
    }
}
