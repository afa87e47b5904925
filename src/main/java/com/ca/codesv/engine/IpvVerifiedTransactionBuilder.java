/*
 * Turns a verification into a transaction when invoked is called. The count starts at the number
 * of tracked requests that already match, found through LiveRequestVerifier. The transaction then
 * goes to the store, where TransactionNavigator counts later matching requests.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.VerifiedTransactionBuilder;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.ResponseBuilder;
import org.hamcrest.Matcher;

/**
 * Stores a verification: the requests that already came and match are counted at once, later ones
 * as they come.
 */
class IpvVerifiedTransactionBuilder<R extends ResponseBuilder> implements VerifiedTransactionBuilder<R> {

    private final VirtualTransactionStoreDelegate store;
    private final Matcher<Request> matcher;
    private final LiveRequestVerifier verifier;

    IpvVerifiedTransactionBuilder(VirtualTransactionStoreDelegate store, Matcher<Request> matcher,
                                  LiveRequestVerifier verifier) {
        this.store = store;
        this.matcher = matcher;
        this.verifier = verifier;
    }

    @Override
    public void invoked(Matcher<Integer> countMatcher) {
        VirtualRequest request = new VirtualRequest(matcher);
        request.setInvocationCountMatcher(countMatcher);
        // Replays the earlier count one call at a time, so three tracked matches give three
        // trackInvocation calls before storing.
        for (int i = verifier.countMatching(matcher); i > 0; i--) {
            request.trackInvocation();
        }
        // No responses are added, so this transaction only carries the matcher and count.
        store.addVirtualTransaction(new VirtualTransaction(request));
    }
}
