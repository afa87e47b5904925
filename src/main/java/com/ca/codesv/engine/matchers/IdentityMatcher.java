/*
 * Hamcrest matcher that accepts any value, null included, and describes itself as "any request".
 * Each identity call returns a new instance.
 */
package com.ca.codesv.engine.matchers;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.hamcrest.Matcher;

/**
 * Matches every value.
 */
public class IdentityMatcher<T> extends BaseMatcher<T> {

    public static <T> Matcher<T> identity() {
        return new IdentityMatcher<T>();
    }

    @Override
    public boolean matches(Object item) {
        return true;
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("any request");
    }
}
