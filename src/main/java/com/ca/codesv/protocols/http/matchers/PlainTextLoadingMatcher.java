/*
 * Applies a string matcher to the text of a plain-text payload; HttpMatchers.hasBody adapts it to
 * whole requests.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.TextHttpPayload;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A payload of any other type throws IllegalArgumentException rather than giving a mismatch, so
 * hasBody only works on bodies held as a TextHttpPayload.
 */
public class PlainTextLoadingMatcher extends TypeSafeDiagnosingMatcher<HttpPayload> {
    private final static Logger logger = LoggerFactory.getLogger(PlainTextLoadingMatcher.class);
    private Matcher<String> chainedMatcher;

    public PlainTextLoadingMatcher(Matcher<String> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    protected boolean matchesSafely(HttpPayload item, Description mismatchDescription) {
        if (item instanceof TextHttpPayload) {
            TextHttpPayload payload = (TextHttpPayload) item;
            // The text is passed on unchanged, so with hasBody() a null text fails and any
            // non-null text matches.
            chainedMatcher.describeMismatch(payload.getText(), mismatchDescription);
            return chainedMatcher.matches(payload.getText());
        } else {
            throw new IllegalArgumentException("Object for matching of String body wasn't object of class TextHttpPayload. It was: " + item.getClass());
        }
    }

    public void describeTo(Description description) {
        chainedMatcher.describeTo(description);
    }
}
