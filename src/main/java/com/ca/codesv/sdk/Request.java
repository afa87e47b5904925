/*
 * Value holder for a transformed request, where the operation and body are fixed at construction.
 * The arguments, attributes, meta and template multimaps start empty and are filled through their
 * getters. Equality compares operation, arguments, attributes, meta and body content, but not the
 * template map.
 */
package com.ca.codesv.sdk;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import java.util.Arrays;
import java.util.Objects;

/**
 * A transformed request: operation, arguments, attributes, meta data, template values and body.
 */
public class Request {

    private final String operation;
    private final ListMultimap<String, String> arguments = ArrayListMultimap.create();
    private final ListMultimap<String, String> attributes = ArrayListMultimap.create();
    private final ListMultimap<String, String> meta = ArrayListMultimap.create();
    /**
     * Left out of equals and hashCode, so two requests that differ only in template values are
     * equal.
     */
    private final ListMultimap<String, String> templateMap = ArrayListMultimap.create();
    private final byte[] body;

    public Request(String operation, byte[] body) {
        this.operation = operation;
        this.body = body;
    }

    public String getOperation() {
        return operation;
    }

    public ListMultimap<String, String> getArguments() {
        return arguments;
    }

    public ListMultimap<String, String> getAttributes() {
        return attributes;
    }

    public ListMultimap<String, String> getMeta() {
        return meta;
    }

    public ListMultimap<String, String> getTemplateMap() {
        return templateMap;
    }

    public byte[] getBody() {
        return body;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Request)) return false;
        Request that = (Request) o;
        return Objects.equals(operation, that.operation) && arguments.equals(that.arguments)
                && attributes.equals(that.attributes) && meta.equals(that.meta) && Arrays.equals(body, that.body);
    }

    @Override
    public int hashCode() {
        // Uses Arrays.hashCode to match equals, which compares body bytes by content; the hash
        // changes whenever one of the compared multimaps is modified.
        return Objects.hash(operation, arguments, attributes, meta) * 31 + Arrays.hashCode(body);
    }
}
