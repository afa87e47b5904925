/*
 * Hamcrest matcher over a list that succeeds as soon as any element satisfies the chained matcher.
 */
package com.ca.codesv.api.matchers;

import java.util.List;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

/**
 * Matches a list with an element that the chained matcher accepts.
 */
public class ListLoadingMatcher extends TypeSafeDiagnosingMatcher<List<?>> {

    private final Matcher<?> chainedMatcher;

    public ListLoadingMatcher(Matcher<?> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(List<?> item, Description mismatchDescription) {
        // Stops at the first accepted element, so an empty list never matches. For [a, b] with a
        // chained matcher that accepts only b, a is tried and rejected, then b returns true.
        for (Object element : item) {
            if (chainedMatcher.matches(element)) {
                return true;
            }
        }
        // Reached only when no element matched, and the mismatch shows the whole list, such as "no
        // element matched in [a, b]".
        mismatchDescription.appendText("no element matched in ").appendValueList("[", ", ", "]", item);
        return false;
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("a value ").appendDescriptionOf(chainedMatcher);
    }
}
