/*
 * Stand-in for the maker's utility library (com.braledex.opendj.util), which cannot be had: a
 * predicate that takes a parameter besides the value it tests.
 */
package com.braledex.opendj.util;

/**
 * A test of a value, given a parameter.
 *
 * @param <M> the value tested
 * @param <P> the parameter
 */
@FunctionalInterface
public interface Predicate<M, P> {
    boolean matches(M value, P parameter);
}
