/*
 * Stand-in for the maker's JSON library (org.braledex.json), which cannot be had: a JSON value
 * held as plain Java objects (maps, lists, strings, numbers, booleans or null).
 */
package org.braledex.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.LinkedHashMap;
import java.util.Map;

/** A JSON value, possibly null, wrapping its Java object. */
public final class JsonValue {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final Object object;

    public JsonValue(Object object) {
        this.object = object instanceof JsonValue ? ((JsonValue) object).object : object;
    }

    /** Returns a JSON value wrapping the given object. */
    public static JsonValue json(Object object) {
        return new JsonValue(object);
    }

    /** Returns a JSON object of the fields, in their order. */
    @SafeVarargs
    public static Map<String, Object> object(Map.Entry<String, Object>... fields) {
        final Map<String, Object> object = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : fields) {
            object.put(field.getKey(), field.getValue());
        }
        return object;
    }

    /** Returns a field of a JSON object. */
    public static Map.Entry<String, Object> field(String name, Object value) {
        return new SimpleImmutableEntry<>(name, value instanceof JsonValue ? ((JsonValue) value).object : value);
    }

    /** Returns the member of this JSON object with the given name, a null value if it has none. */
    public JsonValue get(String name) {
        return new JsonValue(object instanceof Map ? ((Map<?, ?>) object).get(name) : null);
    }

    /** Returns this value, or the given default when this value is null. */
    public JsonValue defaultTo(Object defaultValue) {
        return object != null ? this : new JsonValue(defaultValue);
    }

    /** Returns this number as a double. */
    public Double asDouble() {
        return object == null ? null : ((Number) object).doubleValue();
    }

    /** Returns the wrapped Java object. */
    public Object getObject() {
        return object;
    }

    /** Returns the value written as JSON, on one line. */
    @Override
    public String toString() {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
