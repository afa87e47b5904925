/*
 * Runs a rule's transactions and answers a yes/no check on a virtual service name.
 */
package com.ca.codesv.sdk.transaction;

public interface Repository {

    void invokeTransactions(TransactionRule transactionRule);

    boolean checkVirtualServiceName(String virtualServiceName);
}
