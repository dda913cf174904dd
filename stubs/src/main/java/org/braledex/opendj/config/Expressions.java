/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be had:
 * helpers over values and expressions.
 */
package org.braledex.opendj.config;

import java.util.Arrays;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.braledex.i18n.LocalizableMessage;

/** Helpers over values and expressions. */
public final class Expressions {
    private Expressions() {
    }

    /**
     * Returns the values.
     *
     * @throws ExpressionException if one of them is an expression
     */
    public static <T> SortedSet<T> getValuesOrThrowIfExpression(SortedSet<ValueOrExpression<T>> values)
            throws ExpressionException {
        SortedSet<T> result = new TreeSet<>();
        for (ValueOrExpression<T> v : values) {
            if (v.isExpression()) {
                throw new ExpressionException(LocalizableMessage.raw("The expression %s is not evaluated", v));
            }
            result.add(v.getValue());
        }
        return result;
    }

    /** Returns the values, as a set of values. */
    @SafeVarargs
    public static <T> SortedSet<ValueOrExpression<T>> asSetOfValueOrExpression(T... values) {
        return asSetOfValueOrExpression(Arrays.asList(values));
    }

    /** Returns the values, as a set of values. */
    public static <T> SortedSet<ValueOrExpression<T>> asSetOfValueOrExpression(Collection<T> values) {
        SortedSet<ValueOrExpression<T>> set = new TreeSet<>();
        for (T value : values) {
            set.add(ValueOrExpression.newValue(value));
        }
        return set;
    }
}
