/*
 * Pairs each named format with a date-time pattern string, which callers read through
 * getStringFormat.
 */
package com.ca.codesv.engine.filter;

/**
 * Named date formats for magic dates.
 */
public enum DateTimeFormats {
    /**
     * Includes milliseconds and an ISO offset such as +02:00.
     */
    ISO_DEFAULT("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"),
    ISO_DATE("yyyy-MM-dd"),
    ISO_TIME("HH:mm:ss"),
    ISO_DATE_TIME("yyyy-MM-dd'T'HH:mm:ss"),
    RFC_1123("EEE, dd MMM yyyy HH:mm:ss zzz");

    private final String stringFormat;

    DateTimeFormats(String stringFormat) {
        this.stringFormat = stringFormat;
    }

    public String getStringFormat() {
        return stringFormat;
    }
}
