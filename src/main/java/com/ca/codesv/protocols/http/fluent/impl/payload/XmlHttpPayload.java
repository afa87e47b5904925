package com.ca.codesv.protocols.http.fluent.impl.payload;

import org.w3c.dom.Document;

/**
 * An XML body: its text and its DOM document.
 */
public class XmlHttpPayload extends TextHttpPayload {

    private final Document document;

    public XmlHttpPayload(String text, Document document) {
        super(text);
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }
}
