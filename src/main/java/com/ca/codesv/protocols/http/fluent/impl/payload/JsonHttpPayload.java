package com.ca.codesv.protocols.http.fluent.impl.payload;

/**
 * A JSON body: its text and the object that JsonPath parsed from it.
 */
public class JsonHttpPayload extends TextHttpPayload {

    private final Object jsonObject;

    public JsonHttpPayload(String text, Object jsonObject) {
        super(text);
        this.jsonObject = jsonObject;
    }

    public Object getJsonObject() {
        return jsonObject;
    }
}
