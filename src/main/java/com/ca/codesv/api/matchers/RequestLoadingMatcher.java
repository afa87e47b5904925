/*
 * Base of the request matchers that check one multimap of a request. Each subclass's load picks
 * the multimap, matchesSafely hands it to the chained matcher, and describeTo names the part.
 */
package com.ca.codesv.api.matchers;

import com.ca.codesv.sdk.Request;
import com.google.common.collect.ListMultimap;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

/**
 * Hands one multimap of the request, which subclasses load, to the chained matcher.
 */
abstract class RequestLoadingMatcher extends TypeSafeDiagnosingMatcher<Request> {

    private final String part;
    private final Matcher<ListMultimap<String, String>> chainedMatcher;

    RequestLoadingMatcher(String part, Matcher<ListMultimap<String, String>> chainedMatcher) {
        this.part = part;
        this.chainedMatcher = chainedMatcher;
    }

    /**
     * Called on each match attempt, and its result goes straight to the chained matcher.
     */
    abstract ListMultimap<String, String> load(Request request);

    @Override
    protected boolean matchesSafely(Request item, Description mismatchDescription) {
        ListMultimap<String, String> loaded = load(item);
        // The chained matcher's mismatch text is appended before matching, whether or not the
        // multimap then matches.
        chainedMatcher.describeMismatch(loaded, mismatchDescription);
        return chainedMatcher.matches(loaded);
    }

    @Override
    public void describeTo(Description description) {
        // For the part "meta" this gives "request meta " followed by the chained matcher's own
        // description.
        description.appendText("request " + part + " ").appendDescriptionOf(chainedMatcher);
    }
}
