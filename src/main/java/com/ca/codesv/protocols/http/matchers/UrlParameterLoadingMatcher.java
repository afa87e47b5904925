package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.api.matchers.GenericMatchers;

/**
 * Matches a request whose path fits a template such as {@code /users/{id}}; the values of the
 * template's parameters go into the request's template map.
 */
public class UrlParameterLoadingMatcher extends HttpPathLoadingMatcher {

    public UrlParameterLoadingMatcher(String path) {
        super(GenericMatchers.matchesTemplate(path));
    }
}
