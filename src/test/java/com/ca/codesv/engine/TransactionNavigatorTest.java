/*
 * Checks that the navigator returns the first transaction, in the order added, whose request
 * matcher accepts the request. When no transaction matches, it returns the global fallback.
 */
package com.ca.codesv.engine;

import static org.junit.Assert.assertSame;

import com.ca.codesv.protocols.http.matchers.HttpMatchers;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.junit.Test;

public class TransactionNavigatorTest {

    private final VirtualService vs = new VirtualService();
    private final TransactionNavigator navigator = new TransactionNavigator(vs);

    /**
     * Wraps a request matcher in a transaction with one empty response. The fallback is built with
     * a null matcher.
     */
    private VirtualTransaction transaction(Matcher<Request> matcher) {
        VirtualTransaction txn = new VirtualTransaction(new VirtualRequest(matcher));
        txn.addResponse(new Response());
        return txn;
    }

    @Test
    public void firstMatchingTransactionWinsAndFallbackTakesTheRest() {
        VirtualTransaction users = transaction(HttpMatchers.path(Matchers.equalTo("/users")));
        VirtualTransaction any = transaction(HttpMatchers.method(Matchers.equalTo("GET")));
        VirtualTransaction fallback = transaction(null);
        vs.addVirtualTransaction(users);
        vs.addVirtualTransaction(any);

        // GET /users satisfies both users and any, and users wins because it was added first.
        assertSame(users, navigator.findMatchingTransactionIfAny(new Request("GET /users", null)));
        // GET /items fails the path matcher but passes the method matcher.
        assertSame(any, navigator.findMatchingTransactionIfAny(new Request("GET /items", null)));

        // After clearing, only users is left, so GET /items matches nothing and the fallback is
        // returned.
        vs.clearVirtualTransactions();
        vs.addVirtualTransaction(users);
        vs.setGlobalFallback(fallback);
        assertSame(fallback, navigator.findMatchingTransactionIfAny(new Request("GET /items", null)));
    }
}
