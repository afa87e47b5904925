/*
 * Loads transactions from ShopRepository, which is named in the annotation on the rule field.
 * Transactions are turned on by name, or by a rule built from tags and a virtual service name. A
 * repository method registers its transaction only when it is turned on. Requests to paths that
 * are still off fall to the 404 default response set before each test. A method that throws while
 * being turned on surfaces as a TransactionException.
 */
package com.ca.codesv.engine.transaction;

import static com.ca.codesv.Client.call;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.createDefaultResponseBuilder;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.createRequestBuilder;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.createResponseBuilder;
import static org.junit.Assert.assertEquals;

import com.ca.codesv.engine.junit4.VirtualServerRule;
import com.ca.codesv.sdk.annotation.TransactionClassRepository;
import com.ca.codesv.sdk.annotation.TransactionDefinition;
import com.ca.codesv.sdk.annotation.VirtualServiceRepository;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class RepositoryTransactionsTest {

    private static final String HOST = "http://repo.example.test";

    /**
     * The annotation on this field lists the repository classes the rule loads transactions from.
     */
    @Rule
    @TransactionClassRepository(repoClasses = {ShopRepository.class})
    public VirtualServerRule vs = new VirtualServerRule(this);

    /**
     * All transactions here belong to the service named shop, which is the name forVirtualService
     * must give.
     */
    @VirtualServiceRepository(virtualServiceName = "shop")
    public static class ShopRepository {

        /**
         * items and prices share the catalog tag, so one tag rule turns on both.
         */
        @TransactionDefinition(name = "items", tags = {"catalog"})
        public void items() {
            createRequestBuilder("GET", HOST + "/items").doReturn(createResponseBuilder(200).withStringBody("items"));
        }

        @TransactionDefinition(name = "prices", tags = {"catalog"})
        public void prices() {
            createRequestBuilder("GET", HOST + "/prices").doReturn(createResponseBuilder(200).withStringBody("prices"));
        }

        @TransactionDefinition(name = "broken")
        public void broken() {
            throw new IllegalStateException("broken");
        }
    }

    @Before
    public void answerTheRest() {
        createDefaultResponseBuilder(HOST).doReturn(createResponseBuilder(404).withStringBody("off"));
    }

    private static String get(String path) throws Exception {
        return call("GET", HOST + path, null).body;
    }

    @Test
    public void useTransactionTurnsOnExactlyThatMethod() throws Exception {
        vs.useTransaction("items");

        assertEquals("items", get("/items"));
        // prices was not named, so its path still falls to the default response.
        assertEquals("off", get("/prices"));
    }

    @Test
    public void unknownTagOrServiceNameTurnsNothingOn() throws Exception {
        // A rule that names a tag no method carries turns nothing on, even alongside catalog. The
        // next rule names items but the wrong service, so it turns nothing on either.
        vs.useTransactionWithRule(new UseTransactionRule.RuleBuilder().withTag("catalog", "none").build());
        vs.useTransactionWithRule(new UseTransactionRule.RuleBuilder("items").forVirtualService("other").build());

        assertEquals("off", get("/items"));
        // With the right tag and service, both catalog methods turn on, and /prices shows the
        // second one.
        vs.useTransactionWithRule(new UseTransactionRule.RuleBuilder().withTag("catalog").forVirtualService("shop").build());
        assertEquals("prices", get("/prices"));
    }

    @Test(expected = TransactionException.class)
    public void failingMethodSurfacesAsTransactionException() {
        // The IllegalStateException thrown by broken comes out as TransactionException.
        vs.useTransaction("broken");
    }
}
