/*
 * Splits the header at each semicolon and each cookie at its first '=', then hands the value of
 * the first well-formed cookie with the wanted name to the child matcher.
 */
package com.ca.codesv.protocols.http.matchers;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

/**
 * Matches a "Cookie" header value, such as {@code a=1; b=2}, that holds the named cookie with a
 * value that the child matcher accepts.
 */
public class CookieMatcher extends TypeSafeDiagnosingMatcher<String> {
    private final String name;
    private final Matcher<String> valueMatcher;

    public CookieMatcher(String name, Matcher<String> valueMatcher) {
        this.name = name;
        this.valueMatcher = valueMatcher;
    }

    protected boolean matchesSafely(String item, Description mismatchDescription) {
        for (String cookie : item.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            // A cookie with no '=' is skipped; for 'a=1=2' the value is '1=2', since the split
            // keeps at most two parts.
            if (pair[0].equals(name) && pair.length == 2) {
                valueMatcher.describeMismatch(pair[1], mismatchDescription);
                return valueMatcher.matches(pair[1]);
            }
        }
        mismatchDescription.appendText("no cookie ").appendValue(name).appendText(" in ").appendValue(item);
        return false;
    }

    public void describeTo(Description description) {
        description.appendText("cookie ").appendValue(name).appendText(" ").appendDescriptionOf(valueMatcher);
    }
}
