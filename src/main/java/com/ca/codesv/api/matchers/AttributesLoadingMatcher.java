/*
 * Matches a request by handing the multimap from its getAttributes to a chained matcher.
 * RequestLoadingMatcher does the matching and names the part "attributes" in its descriptions.
 */
package com.ca.codesv.api.matchers;

import com.ca.codesv.sdk.Request;
import com.google.common.collect.ListMultimap;
import org.hamcrest.Matcher;

/**
 * Hands the request's attributes to the chained matcher.
 */
public class AttributesLoadingMatcher extends RequestLoadingMatcher {

    public AttributesLoadingMatcher(Matcher<ListMultimap<String, String>> chainedMatcher) {
        super("attributes", chainedMatcher);
    }

    @Override
    ListMultimap<String, String> load(Request request) {
        return request.getAttributes();
    }
}
