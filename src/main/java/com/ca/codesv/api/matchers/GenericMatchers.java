/*
 * Static factory methods that build hamcrest matchers: request matchers for meta, argument and
 * attribute entries, a predicate-based request matcher, and string matchers for regex patterns and
 * templates. Each entry factory wraps a ListMultimapLoadingMatcher in the loading matcher for its
 * section. The single-key form passes the key with no value matcher, and the entry form passes the
 * key with the value matcher wrapped in a ListLoadingMatcher. The class also holds one static
 * RequestAccessor shared by all callers.
 */
package com.ca.codesv.api.matchers;

import com.ca.codesv.api.RequestAccessor;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Predicate;

import java.util.regex.Pattern;

import org.hamcrest.Matcher;

/**
 * Generic request and string matchers.
 * They can be used just like other hamcrest matchers.
 */
public class GenericMatchers {

    /**
     * Shared by every caller in the JVM, and null until setRequestAccessor is called.
     */
    private static RequestAccessor requestAccessor;

    public static Matcher<Request> hasMeta(String meta) {
        return new MetaLoadingMatcher(new ListMultimapLoadingMatcher(meta, null));
    }

    public static Matcher<Request> hasMeta(Matcher<String> matcher) {
        // Passes only a matcher and no key, unlike the String overload, which passes only the key.
        return new MetaLoadingMatcher(new ListMultimapLoadingMatcher(null, matcher));
    }

    public static Matcher<Request> hasMetaEntry(String meta, Matcher<?> matcher) {
        return new MetaLoadingMatcher(new ListMultimapLoadingMatcher(meta, new ListLoadingMatcher(matcher)));
    }

    public static Matcher<Request> hasArgument(String argument) {
        return new ArgumentsLoadingMatcher(new ListMultimapLoadingMatcher(argument, null));
    }

    public static Matcher<Request> hasArgumentEntry(String argument, Matcher<?> matcher) {
        return new ArgumentsLoadingMatcher(new ListMultimapLoadingMatcher(argument, new ListLoadingMatcher(matcher)));
    }

    public static Matcher<Request> hasAttribute(String attribute) {
        return new AttributesLoadingMatcher(new ListMultimapLoadingMatcher(attribute, null));
    }

    public static Matcher<Request> hasAttributeEntry(String attribute, Matcher<?> matcher) {
        return new AttributesLoadingMatcher(new ListMultimapLoadingMatcher(attribute, new ListLoadingMatcher(matcher)));
    }

    public static Matcher<Request> customMatcher(Predicate<Request> requestPredicate) {
        return PredicateMatcher.customMatcher(requestPredicate);
    }

    public static Matcher<String> matchesPattern(Pattern pattern) {
        return new RegexMatcher(pattern);
    }

    public static Matcher<String> matchesPattern(String regex) {
        // The regex is compiled on each call, so an invalid pattern throws PatternSyntaxException
        // here rather than later when matching.
        return new RegexMatcher(Pattern.compile(regex));
    }

    public static Matcher<String> matchesTemplate(String template) {
        return new TemplateMatcher(template);
    }

    /**
     * Returns the statically configured RequestAccessor.
     *
     * @return the configured accessor, or null if none was set
     */
    public static RequestAccessor getRequestAccessor() {
        return requestAccessor;
    }

    public static void setRequestAccessor(RequestAccessor requestAccessor) {
        GenericMatchers.requestAccessor = requestAccessor;
    }

}
