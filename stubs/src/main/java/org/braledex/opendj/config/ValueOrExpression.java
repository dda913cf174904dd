/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be had:
 * a configuration property's value, given either as a value or as an expression to evaluate later.
 */
package org.braledex.opendj.config;

/** A value, or an expression that gives one. */
public final class ValueOrExpression<T> implements Comparable<ValueOrExpression<T>> {
    private final T value;
    private final String expression;

    private ValueOrExpression(T value, String expression) {
        this.value = value;
        this.expression = expression;
    }

    /** Returns whether this is an expression rather than a value. */
    public boolean isExpression() {
        return expression != null;
    }

    /** Returns the value, or null for an expression. */
    public T getValue() {
        return value;
    }

    @Override
    public int compareTo(ValueOrExpression<T> other) {
        return toString().compareTo(other.toString());
    }

    @Override
    public String toString() {
        return isExpression() ? expression : String.valueOf(value);
    }
}
