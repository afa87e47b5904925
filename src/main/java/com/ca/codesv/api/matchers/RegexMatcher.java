/*
 * Hamcrest matcher for strings that must fit a compiled regular expression from start to end.
 */
package com.ca.codesv.api.matchers;

import java.util.regex.Pattern;
import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches strings that match a regular expression as a whole.
 */
public class RegexMatcher extends TypeSafeMatcher<String> {

    private final Pattern pattern;

    public RegexMatcher(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    protected boolean matchesSafely(String item) {
        // Uses matches rather than find, so the pattern a+ accepts "aa" but rejects "aab".
        return pattern.matcher(item).matches();
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("matching pattern ").appendValue(pattern.pattern());
    }
}
