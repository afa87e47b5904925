package com.ca.codesv.sdk.function;

/**
 * A test of one value.
 */
public interface Predicate<T> {

    boolean test(T input);
}
