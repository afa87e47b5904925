package com.ca.codesv.sdk.transaction;

/**
 * Holds the repositories of a test and turns on their transactions by rule.
 */
public interface RepositoryStore {

    void applyUseTransactionRule(TransactionRule rule);
}
