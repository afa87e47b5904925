package com.ca.codesv.sdk.transaction;

/**
 * A transaction found in a repository.
 */
public interface TxnDefinition {

    String getTxnName();
}
