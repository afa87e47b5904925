package com.ca.codesv.api.matchers;

import com.google.common.collect.ListMultimap;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

/**
 * With a key, matches a multimap holding the key, and hands the key's values to the chained
 * matcher if there is one; without a key, matches a multimap with a key that the chained matcher
 * accepts.
 */
public class ListMultimapLoadingMatcher extends TypeSafeDiagnosingMatcher<ListMultimap<String, String>> {

    private final String key;
    private final Matcher<?> chainedMatcher;

    public ListMultimapLoadingMatcher(String key, Matcher<?> chainedMatcher) {
        this.key = key;
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(ListMultimap<String, String> item, Description mismatchDescription) {
        if (key == null) {
            for (String candidate : item.keySet()) {
                if (chainedMatcher.matches(candidate)) {
                    return true;
                }
            }
            mismatchDescription.appendText("no key matched in ").appendValue(item.keySet());
            return false;
        }
        if (!item.containsKey(key)) {
            mismatchDescription.appendText("no key ").appendValue(key);
            return false;
        }
        if (chainedMatcher == null) {
            return true;
        }
        chainedMatcher.describeMismatch(item.get(key), mismatchDescription);
        return chainedMatcher.matches(item.get(key));
    }

    @Override
    public void describeTo(Description description) {
        if (key != null) {
            description.appendText("with key ").appendValue(key);
        }
        if (chainedMatcher != null) {
            description.appendText(" matching ").appendDescriptionOf(chainedMatcher);
        }
    }
}
