/*
 * Mutable response model whose defaults are an empty UTF-8 text body, no delay and both magic
 * switches on. A copy clones the body array and copies every other field. createCopy also copies
 * the meta multimap, while createCopyWithMeta uses the multimap it is given as is, so later
 * changes to that multimap show in the copy.
 */
package com.ca.codesv.sdk;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A virtual response: meta data, body, delay and the magic string and date switches.
 */
public class Response {

    private ListMultimap<String, String> metaData = ArrayListMultimap.create();
    private byte[] body = new byte[0];
    private Charset charset = StandardCharsets.UTF_8;
    private boolean binary;
    private boolean magicStrings = true;
    private boolean magicDates = true;
    private long delay;

    public Response createCopy() {
        // ArrayListMultimap.create(metaData) makes a new multimap with the same entries, so
        // headers added to the copy leave this response unchanged.
        return createCopyWithMeta(ArrayListMultimap.create(metaData));
    }

    public Response createCopyWithMeta(ListMultimap<String, String> meta) {
        Response copy = new Response();
        copy.metaData = meta;
        copy.body = body == null ? null : body.clone();
        copy.charset = charset;
        copy.binary = binary;
        copy.magicStrings = magicStrings;
        copy.magicDates = magicDates;
        copy.delay = delay;
        return copy;
    }

    public ListMultimap<String, String> getMetaData() {
        return metaData;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public boolean isBinary() {
        // A null body counts as binary even when the flag is false, for example after
        // setBody(null) on a text response.
        return binary || body == null;
    }

    public void setBinary(boolean binary) {
        this.binary = binary;
    }

    public boolean areMagicStringsEnabled() {
        return magicStrings;
    }

    public void setMagicStrings(boolean magicStrings) {
        this.magicStrings = magicStrings;
    }

    public boolean areMagicDatesEnabled() {
        return magicDates;
    }

    public void setMagicDates(boolean magicDates) {
        this.magicDates = magicDates;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
