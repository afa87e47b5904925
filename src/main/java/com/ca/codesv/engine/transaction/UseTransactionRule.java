/*
 * Carries a transaction name, a tag list and a list of virtual service names that together select
 * the transactions to run. It can only be created through RuleBuilder, whose build fills all three
 * fields and ensures there is at least one service name.
 */
package com.ca.codesv.engine.transaction;

import com.ca.codesv.sdk.transaction.TransactionRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@link TransactionRule} implementation.
 * It contains transaction definition which need to be invoked.
 *
 */
public class UseTransactionRule implements TransactionRule {

    private String transactionName;
    private List<String> tags;
    private List<String> virtualServiceRepositoryNames;

    /**
     * Builder for {@link UseTransactionRule}
     */
    public static class RuleBuilder{
        private String transactionName;
        private List<String> tags;
        private List<String> virtualServiceRepositoryNames;

        /**
         * A null name means the rule selects by tags alone.
         */
        public RuleBuilder(String transactionName) {
            this.transactionName = transactionName;
            this.tags = new ArrayList<>();
            this.virtualServiceRepositoryNames = new ArrayList<>();
        }

        public RuleBuilder() {
            this(null);
        }

        /**
         * Each call appends to the list, and duplicates are kept. A repeated name makes a matching
         * repository run its transactions again.
         */
        public RuleBuilder forVirtualService(String ... virtualServiceName) {
            virtualServiceRepositoryNames.addAll(Arrays.asList(virtualServiceName));
            return this;
        }

        public RuleBuilder withTag(String ... tagName) {
            tags.addAll(Arrays.asList(tagName));
            return this;
        }

        /**
         * The rule receives the builder's own lists rather than copies, so calling
         * forVirtualService or withTag after build also changes the built rule. The empty name is
         * added only if the list is empty at build time.
         */
        public UseTransactionRule build() {
            UseTransactionRule rule = new UseTransactionRule();
            //If empty add empty string to check all repositories
            if (virtualServiceRepositoryNames.isEmpty()) {
                virtualServiceRepositoryNames.add("");
            }
            rule.virtualServiceRepositoryNames = this.virtualServiceRepositoryNames;
            rule.transactionName = this.transactionName;
            rule.tags = this.tags;
            return rule;
        }
    }

    /**
     * The private constructor means rules can only be created through RuleBuilder.
     */
    private UseTransactionRule() {
    }

    @Override
    public List<String> getVirtualServiceNames() {
        return virtualServiceRepositoryNames;
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    @Override
    public String getTxnName() {
        return transactionName;
    }
}
