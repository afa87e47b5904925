/*
 * Method annotation kept at run time, so reflection can read a transaction's name and its tags,
 * which default to none.
 */
package com.ca.codesv.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a repository method that defines a transaction.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface TransactionDefinition {

    String name();

    String[] tags() default {};
}
