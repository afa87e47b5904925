package com.ca.codesv.api.matchers;

import com.ca.codesv.sdk.Request;
import com.google.common.collect.ListMultimap;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

/**
 * Hands the request's attributes to the chained matcher.
 */
public class AttributesLoadingMatcher extends TypeSafeDiagnosingMatcher<Request> {

    private final Matcher<ListMultimap<String, String>> chainedMatcher;

    public AttributesLoadingMatcher(Matcher<ListMultimap<String, String>> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(Request item, Description mismatchDescription) {
        chainedMatcher.describeMismatch(item.getAttributes(), mismatchDescription);
        return chainedMatcher.matches(item.getAttributes());
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("request attributes ").appendDescriptionOf(chainedMatcher);
    }
}
