package com.ca.codesv.api.matchers;

import com.ca.codesv.sdk.Request;
import com.google.common.collect.ListMultimap;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

/**
 * Hands the request's meta to the chained matcher.
 */
public class MetaLoadingMatcher extends TypeSafeDiagnosingMatcher<Request> {

    private final Matcher<ListMultimap<String, String>> chainedMatcher;

    public MetaLoadingMatcher(Matcher<ListMultimap<String, String>> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(Request item, Description mismatchDescription) {
        chainedMatcher.describeMismatch(item.getMeta(), mismatchDescription);
        return chainedMatcher.matches(item.getMeta());
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("request meta ").appendDescriptionOf(chainedMatcher);
    }
}
