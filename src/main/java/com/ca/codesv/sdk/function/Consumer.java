package com.ca.codesv.sdk.function;

/**
 * An action on one value.
 */
public interface Consumer<T> {

    void accept(T input);
}
