/*
 * Stores virtual transactions in insertion order plus one optional fallback, and owns the
 * read-write lock used for every shared access. Reads run under the shared lock and may overlap.
 * Adds, fallback changes and clears run under the exclusive lock.
 */
package com.ca.codesv.engine;

import com.ca.codesv.sdk.function.Consumer;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Container of virtual transactions with an optional global fallback transaction.
 * The container itself is not thread safe; shared access goes through {@link ThreadSafeAccessor}.
 */
class VirtualService {

    static class ThreadSafeAccessor {
        private final ReadWriteLock vsLock = new ReentrantReadWriteLock();
        private final VirtualService vs;

        private ThreadSafeAccessor(VirtualService vs) {
            this.vs = vs;
        }

        void readAction(Consumer<VirtualService> vsAction) {
            vsLock.readLock().lock();
            try {
                // Unlocking in finally releases the lock even if the action throws, so one failed
                // action cannot block later writers.
                vsAction.accept(vs);
            } finally {
                vsLock.readLock().unlock();
            }
        }

        void writeAction(Consumer<VirtualService> vsAction) {
            vsLock.writeLock().lock();
            try {
                vsAction.accept(vs);
            } finally {
                vsLock.writeLock().unlock();
            }
        }
    }

    /**
     * There is one accessor per service, so all callers use the same lock.
     */
    private ThreadSafeAccessor accessor = new ThreadSafeAccessor(this);

    ThreadSafeAccessor getThreadSafeAccessor() {
        return accessor;
    }

    private List<VirtualTransaction> transactions = new ArrayList<VirtualTransaction>();
    private VirtualTransaction fallback = null;

    void addVirtualTransaction(VirtualTransaction txn) {
        transactions.add(txn);
    }

    void setGlobalFallback(VirtualTransaction fallback) {
        this.fallback = fallback;
    }

    Iterable<VirtualTransaction> getTransactions() {
        // unmodifiable view of the transactions, with the fallback last
        Iterable<VirtualTransaction> txns =
                (fallback == null) ? transactions
                        : Iterables.concat(transactions, Collections.singletonList(fallback));
        // Both views are lazy over the live list, so callers should iterate while holding the read
        // lock; for example, two listed transactions plus a fallback give the two in order, then
        // the fallback.
        return Iterables.unmodifiableIterable(txns);
    }

    Iterable<VirtualTransaction> getVerifiedTransactions() {
        // The fallback is excluded, and the lazy filter reflects later changes to the list.
        return Iterables.filter(transactions, new Predicate<VirtualTransaction>() {
            @Override
            public boolean apply(VirtualTransaction input) {
                return input.isVerifyingInvocationCount();
            }
        });
    }

    void clearVirtualTransactions() {
        // Clearing empties both the list and the fallback, so getTransactions then yields nothing.
        transactions.clear();
        fallback = null;
    }

}
