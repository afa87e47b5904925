/*
 * Decides whether an incoming Request satisfies a set of Hamcrest conditions and stops at the
 * first one that fails, which it reports. Request-level matchers run on the Request directly, in
 * the order they were added (method and path first); payload matchers run only if any exist and
 * every request-level matcher held, after the body is parsed into an HttpPayload using the
 * charset found in the request's meta data. The failed matcher is kept in a list local to each
 * call, and the optional request parser is only stored and handed back.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.protocols.http.exception.PayloadParsingException;
import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.RequestMessageMatcher;
import com.ca.codesv.protocols.http.parsers.ParserFactory;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestMessageMatcher extends TypeSafeDiagnosingMatcher<Request> implements RequestMessageMatcher {

    private static final Logger logger = LoggerFactory.getLogger(HttpRequestMessageMatcher.class);
    private final Consumer<Request> parser;

    private List<Matcher> matchers = new ArrayList<>();
    private List<Matcher<HttpPayload>> payloadMatchers = new ArrayList<>();

    public HttpRequestMessageMatcher(List<Matcher> matchers, List<Matcher<HttpPayload>> payloadMatchers, Consumer<Request> parser) {
        this.parser = parser;
        this.matchers.addAll(matchers);
        this.payloadMatchers.addAll(payloadMatchers);
    }

    /**
     * Payload-only form: no request-level matchers and no parser, so only the body is checked.
     */
    public HttpRequestMessageMatcher(Matcher<HttpPayload> payloadMatcher) {
        parser = null;
        payloadMatchers.add(payloadMatcher);
    }


    @Override
    public Consumer<Request> getRequestParser() {
        return parser;
    }

    @Override
    protected boolean matchesSafely(Request item, Description mismatchDescription) {
        // Failing matchers of this call alone, so requests matched at the same time do not share it.
        List<Matcher> mismatches = new ArrayList<>();
        //check non-payload matchers
        for (Matcher matcher : matchers) {
            // The first failure ends the check, so later conditions (a body of another kind, say)
            // never see a request that is not theirs.
            if (!matcher.matches(item)) {
                mismatches.add(matcher);
                break;
            }
        }

        HttpPayload payload = null;

        //now check payloads
        try {
            // With no payload matchers, or a request-level failure, the body is never parsed, so an
            // unparseable body cannot fail a request that only has method, path or header conditions.
            if (mismatches.isEmpty() && !payloadMatchers.isEmpty()) {
                String charset = ParserFactory.getCharset(item.getMeta());
                payload = (HttpPayload) ParserFactory.getInstance().parse(item.getBody(), charset);
                for (Matcher<HttpPayload> matcher : payloadMatchers) {
                    if (!matcher.matches(payload)) {
                        mismatches.add(matcher);
                        break;
                    }
                }
            }
        } catch (PayloadParsingException e) {
            logger.error(e.toString());
            // An unparseable body rejects the request outright; no mismatch text is written.
            return false;
        }

        if (mismatches.isEmpty()) {
            return true;
        } else {
            for (Matcher mismatch : mismatches) {
                // The failure gets its own line: the expectation, then BUT, then the matcher's
                // mismatch text for the Request, or for the parsed payload of a payload matcher.
                mismatchDescription.appendText("\n").appendDescriptionOf(mismatch).appendText(" BUT ");
                mismatch.describeMismatch(payloadMatchers.contains(mismatch) ? payload : item, mismatchDescription);
            }
            return false;
        }
    }

    @Override
    public void describeTo(Description description) {
        // Only request-level matchers are listed, each on a new line joined by AND; payload
        // conditions are left out of the description.
        description.appendList("\n", "\nAND ", "", matchers);
    }
}
