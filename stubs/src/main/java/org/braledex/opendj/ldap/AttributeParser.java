/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: reads the
 * values of an attribute as Java values. A missing attribute reads as null, or as the default given.
 */
package org.braledex.opendj.ldap;

import com.braledex.opendj.util.DurationUnit;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Reads the values of one attribute, which may be missing. */
public final class AttributeParser {
    private final Attribute attribute;

    AttributeParser(Attribute attribute) {
        this.attribute = attribute;
    }

    /** Returns the first value converted by the function, or null when there is no value. */
    public <T> T asString(Function<String, T> function) {
        String value = attribute == null ? null : attribute.firstValueAsString();
        return value == null ? null : function.apply(value);
    }

    public String asString() {
        return asString(Function.identity());
    }

    public String asString(String defaultValue) {
        String value = asString();
        return value == null ? defaultValue : value;
    }

    public Long asLong() {
        return asString(Long::valueOf);
    }

    public long asLong(long defaultValue) {
        final Long value = asLong();
        return value != null ? value : defaultValue;
    }

    public Dn asDn() {
        return asString(Dn::valueOf);
    }

    public Dn asDn(Dn defaultValue) {
        Dn value = asDn();
        return value == null ? defaultValue : value;
    }

    public Path asPath() {
        return asString(Paths::get);
    }

    /** Returns this parser, or throws NoSuchElementException when the attribute has no value. */
    public AttributeParser requireValue() {
        if (attribute == null || attribute.isEmpty()) {
            throw new NoSuchElementException("The attribute has no value");
        }
        return this;
    }

    public Integer asInteger() {
        return asString(Integer::valueOf);
    }

    public boolean asBoolean(boolean defaultValue) {
        Boolean value = asString(Boolean::parseBoolean);
        return value == null ? defaultValue : value;
    }

    /** Returns the first value read as a duration such as "12h" or "30s", or the default. */
    public Duration asDuration(Duration defaultValue) {
        Duration value = asString(DurationUnit::parseDuration);
        return value == null ? defaultValue : value;
    }

    public ByteString asByteString() {
        return attribute == null ? null : attribute.firstValue();
    }

    /** Returns every value converted by the function; none when there is no value. */
    public <T> Set<T> asSetOf(Function<ByteString, T> function) {
        return attribute == null ? new LinkedHashSet<>()
                : attribute.stream().map(function).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** Returns every value converted by the function, or the defaults when there is no value. */
    @SafeVarargs
    public final <T> Set<T> asSetOfString(Function<String, T> function, T... defaultValues) {
        if (attribute == null || attribute.isEmpty()) {
            return new LinkedHashSet<>(Arrays.asList(defaultValues));
        }
        return attribute.stream().map(ByteString::toString).map(function)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public Set<String> asSetOfString(String... defaultValues) {
        return asSetOfString(Function.identity(), defaultValues);
    }
}
