/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be had:
 * a configuration property's value, given either as a value or as an expression to evaluate later,
 * such as "&{file:config/keystore.pin}", which the server replaces with the first line of that file.
 */
package org.braledex.opendj.config;

import java.util.Objects;

import org.braledex.i18n.LocalizableMessage;

/** A value, or an expression that gives one. */
public final class ValueOrExpression<T> implements Comparable<ValueOrExpression<T>> {
    private final T value;
    private final String expression;

    private ValueOrExpression(T value, String expression) {
        this.value = value;
        this.expression = expression;
    }

    public static <T> ValueOrExpression<T> newValue(T value) {
        return new ValueOrExpression<>(Objects.requireNonNull(value), null);
    }

    public static <T> ValueOrExpression<T> newExpression(String expression) {
        return new ValueOrExpression<>(null, Objects.requireNonNull(expression));
    }

    /** Returns an expression that reads the first line of the file at the given path. */
    public static <T> ValueOrExpression<T> newFileExpression(String path) {
        return newExpression("&{file:" + path + "}");
    }

    /** Returns whether the text holds an expression. */
    public static boolean containsExpression(String text) {
        return text != null && text.matches("(?s).*&\\{[^}]+}.*");
    }

    /** Returns whether this is an expression rather than a value. */
    public boolean isExpression() {
        return expression != null;
    }

    /** Returns the value, or null for an expression. */
    public T getValue() {
        return value;
    }

    /** Returns the expression, or null for a value. */
    public String getExpression() {
        return expression;
    }

    /**
     * Returns the value.
     *
     * @throws ExpressionException if this is an expression
     */
    public T getValueOrThrowIfExpression() throws ExpressionException {
        if (isExpression()) {
            throw new ExpressionException(LocalizableMessage.raw("The expression %s is not evaluated", expression));
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueOrExpression && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public int compareTo(ValueOrExpression<T> other) {
        return toString().compareTo(other.toString());
    }

    /** Returns the expression, or the value as the configuration file writes it ("enabled" for ENABLED). */
    @Override
    public String toString() {
        if (isExpression()) {
            return expression;
        }
        return value instanceof Enum ? value.toString().toLowerCase().replace('_', '-') : String.valueOf(value);
    }
}
