/*
 * Holds the repositories built for a test. For a rule, it asks each repository whose service name
 * matches one of the rule's names to run its matching transactions.
 */
package com.ca.codesv.engine.transaction;

import com.ca.codesv.sdk.transaction.Repository;
import com.ca.codesv.sdk.transaction.RepositoryStore;
import com.ca.codesv.sdk.transaction.TransactionRule;

import java.util.ArrayList;
import java.util.List;

public class TxnRepoStore implements RepositoryStore {

    /**
     * TxnRepoStoreBuilder fills this list through getRepositories, which returns the live list.
     */
    private List<Repository> repositories = new ArrayList<>();

    public List<Repository> getRepositories() {
        return repositories;
    }

    @Override
    public void applyUseTransactionRule(TransactionRule rule) {
        /* Invoke all transactions with selected virtual server name from each repo */
        for (Repository repository : repositories) {
            // A repository that matches several of the rule's names runs its transactions once per
            // match. The empty name that RuleBuilder adds matches every repository.
            for (String vsName : rule.getVirtualServiceNames()) {
                if (repository.checkVirtualServiceName(vsName)) {
                    repository.invokeTransactions(rule);
                }
            }
        }
    }
}
