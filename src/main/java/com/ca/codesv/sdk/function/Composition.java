/*
 * Builds a Consumer that passes the same input to two consumers in turn; if the first one throws,
 * the second does not run.
 */
package com.ca.codesv.sdk.function;

/**
 * Chains consumers: {@code compose(first).andThen(second)} runs first, then second.
 */
public class Composition<T> {

    private final Consumer<T> first;

    private Composition(Consumer<T> first) {
        this.first = first;
    }

    public static <T> Composition<T> compose(Consumer<T> first) {
        return new Composition<T>(first);
    }

    public Consumer<T> andThen(final Consumer<T> second) {
        return new Consumer<T>() {
            @Override
            public void accept(T input) {
                first.accept(input);
                second.accept(input);
            }
        };
    }
}
