/*
 * Builds a TxnRepoStore from a test object by reflection. It finds the first declared field whose
 * type is exactly VirtualServerRule and walks that field's annotations. For each annotation whose
 * type carries TransactionRepository with type CLASS, it adds one ClassTxnRepository per class
 * listed in the field's TransactionClassRepository annotation. A class's VirtualServiceRepository
 * annotation, if present, supplies the service name; otherwise null is passed and later becomes
 * empty.
 */
package com.ca.codesv.engine.transaction;

import com.ca.codesv.engine.junit4.VirtualServerRule;
import com.ca.codesv.sdk.annotation.TransactionClassRepository;
import com.ca.codesv.sdk.annotation.TransactionRepository;
import com.ca.codesv.sdk.annotation.VirtualServiceRepository;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder for creation virtual service repository store.
 *
 */
public class TxnRepoStoreBuilder {
    private static final Logger logger = LoggerFactory.getLogger(TxnRepoStoreBuilder.class);

    public static TxnRepoStore build(Object testInstance) {
        TxnRepoStore store = new TxnRepoStore();
        // A null test instance yields an empty store.
        if (testInstance != null) {
            // Find virtual service rule
            Field virtualServerRuleField = null;
            // Only fields declared on the test class itself are checked, and the type must equal
            // VirtualServerRule exactly. Fields of superclasses and fields typed as subclasses of
            // the rule are skipped. With no match, the field stays null and the store stays empty.
            for(Field field : testInstance.getClass().getDeclaredFields()) {
                if (field.getType().equals(VirtualServerRule.class)) {
                    virtualServerRuleField = field;
                    break;
                }
            }

            findTransactionRepositories(virtualServerRuleField, store);
            return store;
        }
        return store;
    }

    private static void findTransactionRepositories(Field virtualServerRuleField, TxnRepoStore store) {
        if (virtualServerRuleField != null) {
            for (Annotation annotation : virtualServerRuleField.getDeclaredAnnotations()) {
                //Find repo annotation
                if (annotation.annotationType().isAnnotationPresent(TransactionRepository.class)) {
                    TransactionRepository transactionRepository = annotation.annotationType().getAnnotation(TransactionRepository.class);
                    TransactionRepository.RepositoryType repositoryType = transactionRepository.repositoryType();
                    switch (repositoryType) {
                        case CLASS:
                            //Add class repositories
                            Class[] classRepos = virtualServerRuleField.getAnnotation(TransactionClassRepository.class).repoClasses();
                            logger.debug("Adding class repositories");
                            for (Class clazz : classRepos) {
                                logger.trace("Adding class repo {}", clazz.getName());
                                String virtualServiceRepository = null;
                                if (clazz.isAnnotationPresent(VirtualServiceRepository.class)) {
                                    VirtualServiceRepository serviceRepository = (VirtualServiceRepository) clazz.getAnnotation(VirtualServiceRepository.class);
                                    virtualServiceRepository = serviceRepository.virtualServiceName();
                                }
                                // Only the class name is stored; ClassTxnRepository loads the
                                // class again by that name whenever it searches for transactions.
                                store.getRepositories().add(new ClassTxnRepository(clazz.getName(), virtualServiceRepository));

                            }
                            break;
                        // Any other repository type throws IllegalArgumentException out of build,
                        // and so out of the VirtualServerRule constructor.
                        default:
                            throw new IllegalArgumentException("Repository type " + repositoryType + " is not supported");
                    }
                }
            }
        }
    }
}
