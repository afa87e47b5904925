package com.ca.codesv.api.matchers;

import com.ca.codesv.sdk.Request;
import com.google.common.collect.ListMultimap;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

/**
 * Hands the request's arguments to the chained matcher.
 */
public class ArgumentsLoadingMatcher extends TypeSafeDiagnosingMatcher<Request> {

    private final Matcher<ListMultimap<String, String>> chainedMatcher;

    public ArgumentsLoadingMatcher(Matcher<ListMultimap<String, String>> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(Request item, Description mismatchDescription) {
        chainedMatcher.describeMismatch(item.getArguments(), mismatchDescription);
        return chainedMatcher.matches(item.getArguments());
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("request arguments ").appendDescriptionOf(chainedMatcher);
    }
}
