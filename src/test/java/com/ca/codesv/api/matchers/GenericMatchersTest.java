/*
 * Checks GenericMatchers against two requests. The first carries a meta entry, an argument and an
 * attribute set in the instance initializer. The second is bare and must fail every loading
 * matcher. It also covers predicate and regex matchers, and template matching. Template matching
 * writes captured path parameters into the request that the request accessor returns. The accessor
 * is reset after each test so it does not carry into the next one.
 */
package com.ca.codesv.api.matchers;

import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.codesv.api.RequestAccessor;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Predicate;

import org.hamcrest.Matcher;
import org.junit.After;
import org.junit.Test;

public class GenericMatchersTest {

    private final Request request = new Request("GET /users/7/orders", null);
    private final Request other = new Request("GET /users", null);

    {
        // JUnit makes a new instance per test, so each test starts with the same filled request,
        // while other stays empty.
        request.getMeta().put("Accept", "text/plain");
        request.getArguments().put("page", "2");
        request.getAttributes().put("tenant", "blue");
    }

    @After
    public void clearAccessor() {
        GenericMatchers.setRequestAccessor(null);
    }

    /**
     * Each matcher must accept request and reject other, which has no meta, arguments or
     * attributes.
     */
    private void matchesOnlyRequest(Matcher<Request> matcher) {
        assertTrue(matcher.matches(request));
        assertFalse(matcher.matches(other));
    }

    @Test
    public void loadingMatchersReadMetaArgumentsAndAttributes() {
        matchesOnlyRequest(GenericMatchers.hasMeta("Accept"));
        matchesOnlyRequest(GenericMatchers.hasMeta(startsWith("Acc")));
        matchesOnlyRequest(GenericMatchers.hasMetaEntry("Accept", equalTo("text/plain")));
        // The key is present but its value differs, so the entry matcher fails.
        assertFalse(GenericMatchers.hasMetaEntry("Accept", equalTo("text/html")).matches(request));
        matchesOnlyRequest(GenericMatchers.hasArgument("page"));
        matchesOnlyRequest(GenericMatchers.hasArgumentEntry("page", equalTo("2")));
        matchesOnlyRequest(GenericMatchers.hasAttribute("tenant"));
        matchesOnlyRequest(GenericMatchers.hasAttributeEntry("tenant", equalTo("blue")));
    }

    @Test
    public void customMatcherAsksThePredicate() {
        matchesOnlyRequest(GenericMatchers.customMatcher(new Predicate<Request>() {
            @Override
            public boolean test(Request input) {
                return input.getOperation().contains("orders");
            }
        }));
    }

    @Test
    public void patternMustMatchWholeText() {
        assertTrue(GenericMatchers.matchesPattern("a+b").matches("aab"));
        // The whole text must match: a+b occurs in aabc, but the trailing c makes it fail.
        assertFalse(GenericMatchers.matchesPattern("a+b").matches("aabc"));
    }

    @Test
    public void templateCapturesItsParametersIntoTheThreadRequest() {
        // The template matcher stores what it captures into whatever request this accessor
        // returns, here the test's own request.
        GenericMatchers.setRequestAccessor(new RequestAccessor() {
            @Override
            public Request getThreadRequest() {
                return request;
            }
        });
        Matcher<String> template = GenericMatchers.matchesTemplate("/users/{id}/orders");
        assertFalse(template.matches("/users/7/items"));
        assertTrue(template.matches("/users/7/orders"));
        // The {id} segment captures 7, and captured values are kept as a list per parameter name.
        assertEquals("7", request.getTemplateMap().get("id").get(0));
    }
}
