/*
 * Applies a node matcher, normally hamcrest's XPath matcher, to the DOM document of an XML
 * payload; HttpMatchers.hasXPath adapts it to whole requests. A payload of another type raises
 * IllegalArgumentException instead of a mismatch.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.XmlHttpPayload;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Verifies XML content of the {@link XmlHttpPayload payload}.
 */
public class XmlLoadingMatcher extends TypeSafeDiagnosingMatcher<HttpPayload> {
    private final static Logger logger = LoggerFactory.getLogger(XmlLoadingMatcher.class);

    /**
     * Typed on Node because the Document below is passed in as a Node; Document extends Node.
     */
    private Matcher<Node> chainedMatcher;

    public XmlLoadingMatcher(Matcher<Node> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    protected boolean matchesSafely(HttpPayload item, Description mismatchDescription) {
        if (item instanceof XmlHttpPayload) {
            // The whole Document is handed over, so XPath expressions are evaluated from the
            // document root.
            Document document = ((XmlHttpPayload) item).getDocument();
            chainedMatcher.describeMismatch(document, mismatchDescription);
            return chainedMatcher.matches(document);
        }
        else {
            throw new IllegalArgumentException("Object for matching of XPath wasn't object of class XmlHttpPayload. It was: " + item.getClass());
        }
    }

    public void describeTo(Description description) {
        chainedMatcher.describeTo(description);
    }
}
