/*
 * Checks an HTTP Basic Authorization header value. It strips the "Basic " prefix, Base64-decodes
 * the rest as UTF-8, splits it at the first colon, and applies one child matcher to the username
 * and the other to the password. A different prefix, or decoded text with no colon, fails with a
 * mismatch message rather than an exception.
 */
package com.ca.codesv.protocols.http.matchers;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

/**
 * A simple matcher for a base64 encoded content of "Authorization" header with username and password subsequently matched by child matchers.
 */
public class BasicAuthMatcher extends TypeSafeDiagnosingMatcher<String> {
    private Matcher usernameMatcher;
    private Matcher passwordMatcher;

    public BasicAuthMatcher(Matcher usernameMatcher, Matcher passwordMatcher) {
        this.usernameMatcher = usernameMatcher;
        this.passwordMatcher = passwordMatcher;
    }


    /**
     * Hamcrest's TypeSafeDiagnosingMatcher only calls this with a non-null String, so item needs
     * no null check here.
     */
    protected boolean matchesSafely(String item, Description mismatchDescription) {
        if (!item.startsWith("Basic ")) {
            mismatchDescription.appendText("Authorization value does not start with 'Basic ' prefix.");
            return false;
        }

        // The prefix "Basic " is six characters, so substring(6) leaves only the encoded
        // credentials; the prefix check above is case-sensitive, so "basic " is rejected.
        String auth = new String(Base64.decodeBase64(item.substring(6)), Charset.forName("UTF-8"));
        // only the first colon separates username and password
        String[] split = auth.split(":", 2);

        // Decoded text without any colon gives a one-element array and goes to the else branch;
        // "user:pa:ss" gives username "user" and password "pa:ss".
        if (split.length == 2) {
            usernameMatcher.describeMismatch(auth, mismatchDescription);
            passwordMatcher.describeMismatch(auth, mismatchDescription);
            return usernameMatcher.matches(split[0]) && passwordMatcher.matches(split[1]);
        }
        else {
            mismatchDescription.appendText("Encoded string couldn't be decoded correctly");
            return false;
        }
    }

    public void describeTo(Description description) {
        description.appendText("Enconded string that matches againt provided matchers for username and password: ").appendDescriptionOf(usernameMatcher).appendDescriptionOf(passwordMatcher);
    }
}
