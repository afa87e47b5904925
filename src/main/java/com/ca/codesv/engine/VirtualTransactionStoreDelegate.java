package com.ca.codesv.engine;

/**
 * Stores the transactions that builders finish.
 */
interface VirtualTransactionStoreDelegate {

    void addVirtualTransaction(VirtualTransaction txn);
}
