/*
 * Runtime-retained annotation placed on types, such as TransactionClassRepository, to record which
 * repository kind they declare; CLASS is the only kind.
 */
package com.ca.codesv.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
public @interface TransactionRepository {

    enum RepositoryType {
        CLASS
    }

    RepositoryType repositoryType();
}
