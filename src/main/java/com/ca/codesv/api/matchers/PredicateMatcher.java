/*
 * Adapts the SDK Predicate to a Hamcrest matcher, so predicate-based request filters can be used
 * wherever a matcher is expected.
 */
package com.ca.codesv.api.matchers;

import com.ca.codesv.sdk.function.Predicate;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches the values that a predicate accepts.
 */
public class PredicateMatcher<T> extends TypeSafeMatcher<T> {

    private final Predicate<T> predicate;

    /**
     * Private, so instances come only from customMatcher.
     */
    private PredicateMatcher(Predicate<T> predicate) {
        this.predicate = predicate;
    }

    public static <T> Matcher<T> customMatcher(Predicate<T> predicate) {
        return new PredicateMatcher<T>(predicate);
    }

    /**
     * TypeSafeMatcher calls this only for non-null items, so the predicate is never tested with
     * null.
     */
    @Override
    protected boolean matchesSafely(T item) {
        return predicate.test(item);
    }

    @Override
    public void describeTo(Description description) {
        // The description shows the predicate's toString value.
        description.appendText("accepted by ").appendValue(predicate);
    }
}
