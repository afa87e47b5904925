/*
 * Base repository that stores a virtual service name, with null turned into empty. It matches
 * requested names against the stored name ignoring case, and an empty requested name matches every
 * repository.
 */
package com.ca.codesv.engine.transaction;

import com.ca.codesv.sdk.transaction.Repository;

/**
 * Transaction repository implementation.
 *
 * It is abstract class and define only virtual service name.
 *
 */
public abstract class TxnRepository implements Repository {

    /**
     * Transaction virtual service name
     */
    protected String virtualServiceName;

    public TxnRepository(String virtualServiceName) {
        // Turning null into "" keeps the equalsIgnoreCase call in checkVirtualServiceName from
        // failing on the stored side.
        this.virtualServiceName = virtualServiceName == null ? "" : virtualServiceName;
    }

    @Override
    public boolean checkVirtualServiceName(String virtualServiceName) {
        /* If it is empty string return true */
        if (virtualServiceName.isEmpty()) {
            return true;
        }
        return this.virtualServiceName.equalsIgnoreCase(virtualServiceName);
    }
}
