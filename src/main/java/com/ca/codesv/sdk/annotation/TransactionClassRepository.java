/*
 * Runtime-visible field annotation listing classes in repoClasses; its TransactionRepository
 * meta-annotation tags it with the CLASS repository kind.
 */
package com.ca.codesv.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
@TransactionRepository(repositoryType = TransactionRepository.RepositoryType.CLASS)
public @interface TransactionClassRepository {

    /**
     * Required, since no default is given.
     */
    Class[] repoClasses();
}
