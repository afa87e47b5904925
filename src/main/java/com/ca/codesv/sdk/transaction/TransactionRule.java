/*
 * Getter-only rule: a transaction name plus lists of virtual service names and tags.
 */
package com.ca.codesv.sdk.transaction;

import java.util.List;

public interface TransactionRule {

    List<String> getVirtualServiceNames();

    List<String> getTags();

    String getTxnName();

}
