/*
 * Wraps a virtual server in a JUnit 4 rule: it starts the server before each test, then checks the
 * recorded verifications after the test before stopping and resetting the server. The constructor
 * gets the server and builds a transaction repository store from the test instance's rule field.
 * before() makes this rule the static API instance and starts the server. after() verifies, stops
 * and resets, and always clears that static registration. useTransaction calls pass through to the
 * store, which runs the matching repository transactions.
 */
package com.ca.codesv.engine.junit4;

import com.ca.codesv.api.ProtocolServer;
import com.ca.codesv.api.StaticApiProvider;
import com.ca.codesv.api.Verification;
import com.ca.codesv.api.VirtualServer;
import com.ca.codesv.api.VirtualServerFactory;
import com.ca.codesv.api.VirtualServiceBuilder;
import com.ca.codesv.engine.transaction.TxnRepoStore;
import com.ca.codesv.engine.transaction.TxnRepoStoreBuilder;
import com.ca.codesv.engine.transaction.UseTransactionRule;
import com.ca.codesv.sdk.Connection;
import com.ca.codesv.sdk.Protocol;
import com.ca.codesv.sdk.ResponseBuilder;

import java.util.List;

import junit.framework.AssertionFailedError;

import org.hamcrest.StringDescription;
import org.junit.rules.ExternalResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Junit4 JUnit rule for {@link VirtualServer}.
 *
 */
public class VirtualServerRule extends ExternalResource implements VirtualServiceBuilder {

    private static final Logger logger = LoggerFactory.getLogger(VirtualServerRule.class);
    private VirtualServer virtualServer;
    private TxnRepoStore store;

    /**
     * Passing null gives an empty store, so later useTransaction calls find no repositories to
     * invoke.
     */
    public VirtualServerRule() {
        this(null);
    }

    public VirtualServerRule(Object testInstance) {
        virtualServer = VirtualServerFactory.getVirtualServer();
        /* Build repositories definitions */
        store = TxnRepoStoreBuilder.build(testInstance);
    }


    @Override
    protected void before() throws Throwable {
        // The rule is registered as the static API instance before start and stays registered
        // until after() clears it in its finally block.
        StaticApiProvider.getInstance().setApiInstance(this);
        logger.debug("Starting virtual server");
        virtualServer.start();
    }

    @Override
    protected void after() {
        // The finally block stops and resets the server and clears the static API instance even
        // when verification throws.
        try {
            verify();
        } finally {
            logger.debug("Stopping virtual server");
            virtualServer.stop();
            logger.debug("Resetting virtual server");
            virtualServer.resetAll();
            StaticApiProvider.getInstance().cleanApiInstance();
        }
    }

    /**
     * Compares each verification's expected-invocations matcher with its observed count and throws
     * AssertionFailedError at the first mismatch. A null or empty list only logs.
     */
    private void verify() {
        logger.debug("Running verification for virtual server.");
        List<Verification> verifications = virtualServer.getVerifications();
        if (verifications != null && !verifications.isEmpty()) {
            logger.debug("Founded {} verifications.", verifications.size());
            for (Verification verification : verifications) {
                //Matching observed and expected count
                if (!verification.expectedInvocationsMatcher().matches(verification.observedInvocationCount())) {
                    // The message joins the matcher's description, a space and its mismatch text.
                    // For an equality matcher expecting 2 with 1 observed, it reads like "Matching
                    // failed! Description: <2> was <1>".
                    StringDescription description = new StringDescription();
                    description.appendDescriptionOf(verification.expectedInvocationsMatcher());
                    description.appendText(" ");
                    verification.expectedInvocationsMatcher().describeMismatch(verification.observedInvocationCount(), description);
                    throw new AssertionFailedError("Matching failed! Description: " + description.toString());
                }
            }
        } else {
            logger.debug("No verifications has been found.");
        }


    }

    @Override
    public <T extends Connection, R extends ResponseBuilder> ProtocolServer<T, R> forProtocol(Protocol<T,R> p) {
        return virtualServer.forProtocol(p);
    }

    /**
     * The rule has only a name, with no tags and no service names, so build() adds the empty
     * service name and every repository in the store is searched.
     */
    public VirtualServerRule useTransaction(String transactionName) {
        UseTransactionRule rule = new UseTransactionRule.RuleBuilder(transactionName).build();
        return useTransactionWithRule(rule);
    }

    /**
     * Returns this so transaction calls can be chained on the rule.
     */
    public VirtualServerRule useTransactionWithRule(UseTransactionRule rule) {
        logger.info("Invoking transactions from repositories");
        /* Find transactions */
        store.applyUseTransactionRule(rule);
        return this;
    }
}
