/*
 * Applies a JsonPath matcher to the JSON object held by a JSON payload, for
 * HttpMatchers.hasJsonPath, which adapts it to whole requests. Any other payload type raises
 * IllegalArgumentException instead of a mismatch, so it must only meet JSON bodies.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.JsonHttpPayload;
import com.ca.codesv.protocols.http.parsers.JsonDefaults;
import com.jayway.jsonpath.Configuration;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To be used internally in HttpMatchers.hasJsonPath and together with {@link com.jayway.jsonpath.matchers.JsonPathMatchers} to also verify content. Verifies json content of the {@link JsonHttpPayload payload}.
 */
public class JsonLoadingMatcher extends TypeSafeDiagnosingMatcher<HttpPayload> {
    private final static Logger logger;
    private Matcher chainedMatcher;

    static {
        // Installs JsonDefaults as the process-wide JsonPath configuration once, when this class
        // is initialized, so every later JsonPath evaluation, even outside this matcher, uses
        // those defaults.
        Configuration.setDefaults(new JsonDefaults());
        logger = LoggerFactory.getLogger(JsonLoadingMatcher.class);
    }

    public JsonLoadingMatcher(Matcher chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    protected boolean matchesSafely(HttpPayload item, Description mismatchDescription) {
        if (item instanceof JsonHttpPayload) {
            JsonHttpPayload payload = (JsonHttpPayload) item;
            // The chained matcher receives whatever getJsonObject returns; it is fetched twice,
            // once for the mismatch text and once for the match.
            chainedMatcher.describeMismatch(payload.getJsonObject(), mismatchDescription);
            return chainedMatcher.matches(payload.getJsonObject());
        } else {
            throw new IllegalArgumentException("Object for matching of JSONPath wasn't object of class JsonHttpPayload. It was: " + item.getClass());
        }
    }

    public void describeTo(Description description) {
        chainedMatcher.describeTo(description);
    }
}
