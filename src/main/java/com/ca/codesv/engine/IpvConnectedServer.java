/*
 * Ties one connection and protocol to a virtual service. Builders returned here store their
 * transactions back through addVirtualTransaction. start installs an interceptor whose handler
 * looks transactions up through a navigator over that same service. Every read or change of the
 * service's transactions goes through its read-write accessor, while start and stop are
 * synchronized so at most one interceptor runs. Live requests are recorded in one tracker shared
 * by the handler and by every verifier created here.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.Verification;
import com.ca.codesv.api.VerifiedTransactionBuilder;
import com.ca.codesv.api.VirtualTransactionBuilder;
import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.sdk.Connection;
import com.ca.codesv.sdk.Interceptor;
import com.ca.codesv.sdk.Protocol;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.ResponseBuilder;
import com.ca.codesv.sdk.function.Consumer;
import com.ca.codesv.sdk.function.Predicate;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.hamcrest.Matcher;

class IpvConnectedServer<C extends Connection, R extends ResponseBuilder>
        implements ConnectedServer<R>, VirtualTransactionStoreDelegate {

    private final VirtualService vs = new VirtualService();
    /**
     * The navigator reads the same service instance that addVirtualTransaction and resetAll
     * change.
     */
    private final TransactionNavigator vsNavigator = new TransactionNavigator(vs);
    private final Bundler bundler = new IpvRrPairBundler();
    private final LiveRequestTracker liveRequestTracker = new LiveRequestTracker();

    private final C connection;
    private final Protocol<C, R> protocol;

    private Interceptor interceptor;

    IpvConnectedServer(C connection, Protocol<C, R> protocol) {
        this.connection = connection;
        this.protocol = protocol;
    }

    @Override
    public VirtualTransactionBuilder<R> virtualizeRequestsMatching(Predicate<Request> requestPredicate) {
        // The predicate is turned into a matcher first, so both overloads share the same null
        // check and builder.
        return virtualizeRequestsMatching(GenericMatchers.customMatcher(requestPredicate));
    }

    @Override
    public VirtualTransactionBuilder<R> virtualizeRequestsMatching(Matcher<Request> matcher) {
        Preconditions.checkNotNull(matcher, "Matcher cannot be null.");
        return new IpvVirtualTransactionBuilder<R>(this, matcher, protocol, this);
    }

    @Override
    public VirtualTransactionBuilder<R> virtualizeAllRequests() {
        // Passes no matcher; addVirtualTransaction stores any transaction whose request has no
        // matcher as the global fallback.
        return new IpvVirtualTransactionBuilder<R>(this, null, protocol, this);
    }

    @Override
    public VerifiedTransactionBuilder<R> verifyInvokedRequestMatching(
            Predicate<Request> requestPredicate) {
        return verifyInvokedRequestMatching(GenericMatchers.customMatcher(requestPredicate));
    }

    @Override
    public VerifiedTransactionBuilder<R> verifyInvokedRequestMatching(
            Matcher<Request> matcher) {
        Preconditions.checkNotNull(matcher, "Matcher cannot be null.");
        // Each verification builder gets its own verifier, but all of them read the one live
        // request tracker.
        return new IpvVerifiedTransactionBuilder<R>(this, matcher,
                new LiveRequestVerifier(liveRequestTracker));
    }

    @Override
    public void addVirtualTransaction(final VirtualTransaction txn) {
        vs.getThreadSafeAccessor().writeAction(new Consumer<VirtualService>() {
            @Override
            public void accept(VirtualService vs) {
                // A transaction with a request matcher is appended to the ordered list; one
                // without replaces any earlier global fallback, so only the latest is kept.
                if (txn.getRequest().getConstructorRequestMatcher() != null) {
                    IpvConnectedServer.this.vs.addVirtualTransaction(txn);
                } else {
                    IpvConnectedServer.this.vs.setGlobalFallback(txn);
                }
            }
        });
    }

    @Override
    public List<Verification> getVerifications() {
        // The AtomicReference carries the result out of the anonymous consumer, which can only
        // capture final locals.
        final AtomicReference<List<Verification>> list = new AtomicReference<List<Verification>>();
        vs.getThreadSafeAccessor().readAction(new Consumer<VirtualService>() {
            @Override
            public void accept(VirtualService vs) {
                // The lazy filtered view is copied into a new list while the read lock is held, so
                // later adds or clears leave the returned snapshot unchanged; the fallback is
                // never included.
                list.set(Lists.newArrayList(Iterables.transform(
                        IpvConnectedServer.this.vs.getVerifiedTransactions(),
                        new Function<VirtualTransaction, Verification>() {
                            @Override
                            public Verification apply(VirtualTransaction txn) {
                                return txn.getRequest();
                            }
                        })));
            }
        });
        return list.get();
    }


    @Override
    public synchronized void start() {
        // A second start keeps the first interceptor, and each start after a stop builds a new
        // handler.
        if (interceptor == null) {
            interceptor = protocol.getInterceptor(connection);
            interceptor.startInterception(
                    new IpvClientRequestHandler(protocol,
                            vsNavigator, bundler,
                            liveRequestTracker));
        }
    }

    @Override
    public synchronized void stop() {
        if (interceptor != null) {
            // The tracker is reset before interception stops, and only when an interceptor was
            // running.
            liveRequestTracker.reset();
            interceptor.stopInterception();
            interceptor = null;
        }
    }

    @Override
    public void resetAllTracking() {
        vs.getThreadSafeAccessor().readAction(new Consumer<VirtualService>() {
            @Override
            public void accept(VirtualService vs) {
                // Only the transaction list is read under the shared lock; the counts are reset on
                // each verified transaction.
                for (VirtualTransaction tx : IpvConnectedServer.this.vs.getVerifiedTransactions()) {
                    tx.resetInvocationCount();
                }
            }
        });
    }

    @Override
    public void resetAll() {
        vs.getThreadSafeAccessor().writeAction(new Consumer<VirtualService>() {
            @Override
            public void accept(VirtualService vs) {
                // Drops every transaction and the fallback under the exclusive lock; the live
                // request tracker is left untouched.
                IpvConnectedServer.this.vs.clearVirtualTransactions();
            }
        });
    }

}
