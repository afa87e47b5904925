/*
 * Holds a body's text as given; the JSON and XML payloads extend it to keep their parsed form
 * beside it.
 */
package com.ca.codesv.protocols.http.fluent.impl.payload;

import com.ca.codesv.protocols.http.fluent.HttpPayload;

/**
 * An HTTP body as text.
 */
public class TextHttpPayload implements HttpPayload {

    private final String text;

    public TextHttpPayload(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
