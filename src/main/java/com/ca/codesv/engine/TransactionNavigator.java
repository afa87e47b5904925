/*
 * Resolves a live request. It sets the thread's request accessor, then scans the stored
 * transactions inside the service's read action. The chosen transaction's request parser then gets
 * a copy of the request, and the copy is kept, keyed by the original, for later lookups through
 * getCopyRequests.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Finds the transaction that answers a request: the first stored transaction with responses whose
 * matcher matches, else the global fallback. Matching verification-only transactions count the
 * request.
 */
class TransactionNavigator {

    private final VirtualService vs;
    /**
     * Maps each answered request to its parsed copy, and this class adds entries but never removes
     * them.
     */
    private final Map<Request, Request> copyRequests = new ConcurrentHashMap<Request, Request>();

    TransactionNavigator(VirtualService vs) {
        this.vs = vs;
    }

    VirtualTransaction findMatchingTransactionIfAny(final Request request) {
        // Set before any matching, so matchers such as TemplateMatcher write into this request's
        // template map.
        GenericMatchers.setRequestAccessor(new RequestMatcherContext(request));
        final AtomicReference<VirtualTransaction> found = new AtomicReference<VirtualTransaction>();
        vs.getThreadSafeAccessor().readAction(new Consumer<VirtualService>() {
            @Override
            public void accept(VirtualService service) {
                for (VirtualTransaction txn : service.getTransactions()) {
                    boolean answers = txn.isVirtualizingResponse();
                    // After one answering transaction is found, later answering ones are skipped,
                    // but matching verification-only ones are still counted, so the whole list is
                    // always scanned.
                    if ((answers && found.get() != null) || !txn.getRequest().getRequestMatcher().matches(request)) {
                        continue;
                    }
                    if (answers) {
                        // The first match wins: if two answering transactions both match, the one
                        // earlier in getTransactions order is returned.
                        found.set(txn);
                    } else if (txn.isVerifyingInvocationCount()) {
                        txn.trackInvocation();
                    }
                }
            }
        });
        if (found.get() != null) {
            // Keyed by the request as transformed; the parser changes only the copy the filters get.
            Request copy = new Request(request.getOperation(), request.getBody());
            // Copies entries into the copy's own multimaps, including the template values the
            // matchers just wrote.
            copy.getArguments().putAll(request.getArguments());
            copy.getAttributes().putAll(request.getAttributes());
            copy.getMeta().putAll(request.getMeta());
            copy.getTemplateMap().putAll(request.getTemplateMap());
            found.get().getRequest().getRequestParser().accept(copy);
            copyRequests.put(request, copy);
        }
        // Null when no answering transaction matched the request.
        return found.get();
    }

    Map<Request, Request> getCopyRequests() {
        return copyRequests;
    }
}
