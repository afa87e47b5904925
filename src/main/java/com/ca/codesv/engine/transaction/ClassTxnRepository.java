/*
 * Runs annotated transaction methods from a class that is named only by a string.
 * invokeTransactions first scans the class's declared methods for TransactionDefinition
 * annotations that match the rule's name and tags, and wraps each match as a ClassTxnDefinition.
 * It then calls each matching method on a new instance of the class. Class loading and reflection
 * failures are rethrown as TransactionException.
 */
package com.ca.codesv.engine.transaction;

import com.ca.codesv.sdk.annotation.TransactionDefinition;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.ca.codesv.sdk.transaction.TxnDefinition;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class transaction repository implementations.
 *
 */
public class ClassTxnRepository extends TxnRepository {

    private static final Logger logger = LoggerFactory.getLogger(ClassTxnRepository.class);

    private String className;

    public ClassTxnRepository(String name, String virtualServiceName) {
        super(virtualServiceName);
        this.className = name;
    }

    @Override
    public void invokeTransactions(TransactionRule rule) {
        // The cast holds because findTransactionsByRule only ever adds ClassTxnDefinition entries.
        for (TxnDefinition definition : findTransactionsByRule(rule)) {
            invoke((ClassTxnDefinition) definition);
        }
    }

    /**
     * Each call creates a new instance through the no-argument constructor, so fields set by one
     * transaction method are not seen by the next. invokeTransactions discards the return value.
     */
    private Object invoke(ClassTxnDefinition definition) {
        try {
            Method method = definition.getMethod();
            // getDeclaredMethods also returns private methods, so access is forced before
            // invoking.
            method.setAccessible(true);
            logger.info("Invoking transaction {} from class repository {}", definition.getTxnName(), className);
            return method.invoke(Class.forName(className).newInstance());
        } catch (IllegalAccessException e) {
            throw new TransactionException("Unable to invoke transaction " + definition.getTxnName() + " from class " + className, e);
        } catch (ReflectiveOperationException e) {
            throw new TransactionException("Unable to invoke transaction " + definition.getTxnName() + " from class " + className, e);
        }
    }

    /**
     * Only methods declared on the class itself are scanned; inherited methods are not.
     */
    private List<TxnDefinition> findTransactionsByRule(TransactionRule rule) {
        List<TxnDefinition> foundedTransactions = new ArrayList<>();
        try {
            Class clazz = Class.forName(className);
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.isAnnotationPresent(TransactionDefinition.class)) {
                    TransactionDefinition transactionDefinition = method.getAnnotation(TransactionDefinition.class);
                    List<String> tags = Arrays.asList(transactionDefinition.tags());
                    //Check name if exist
                    if ((rule.getTxnName() == null || transactionDefinition.name().equalsIgnoreCase(rule.getTxnName()))
                            && tags.containsAll(rule.getTags())) {
                        // The logged name is the rule's, which is null when the rule selects by
                        // tags only.
                        logger.debug("Registering transaction {} from class {} and method {}",
                                rule.getTxnName(), className, method.getName());
                        ClassTxnDefinition txnDefinition = new ClassTxnDefinition(transactionDefinition.name(), tags, method);
                        foundedTransactions.add(txnDefinition);
                    }
                }
            }
            return foundedTransactions;
        } catch (ClassNotFoundException e) {
            throw new TransactionException("Unable to register transaction " + rule.getTxnName() + " from class", e);
        }
    }

    public String getClassName() {
        return className;
    }
}
