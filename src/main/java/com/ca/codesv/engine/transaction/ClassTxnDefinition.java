/*
 * Holds a transaction's name, its tags and the reflective Method that defines it. TxnDefinition
 * exposes only the name, and the Method is available through getMethod.
 */
package com.ca.codesv.engine.transaction;

import com.ca.codesv.sdk.transaction.TxnDefinition;
import java.lang.reflect.Method;
import java.util.List;

/**
 * A transaction defined by a method of a repository class.
 */
public class ClassTxnDefinition implements TxnDefinition {

    private final String txnName;
    private final List<String> tags;
    private final Method method;

    public ClassTxnDefinition(String txnName, List<String> tags, Method method) {
        this.txnName = txnName;
        this.tags = tags;
        this.method = method;
    }

    @Override
    public String getTxnName() {
        return txnName;
    }

    public Method getMethod() {
        return method;
    }
}
