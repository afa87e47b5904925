/*
 * Matches a request by handing the multimap from its getMeta to a chained matcher.
 * RequestLoadingMatcher does the matching and names the part "meta" in descriptions.
 */
package com.ca.codesv.api.matchers;

import com.ca.codesv.sdk.Request;
import com.google.common.collect.ListMultimap;
import org.hamcrest.Matcher;

/**
 * Hands the request's meta to the chained matcher.
 */
public class MetaLoadingMatcher extends RequestLoadingMatcher {

    public MetaLoadingMatcher(Matcher<ListMultimap<String, String>> chainedMatcher) {
        super("meta", chainedMatcher);
    }

    @Override
    ListMultimap<String, String> load(Request request) {
        return request.getMeta();
    }
}
