/*
 * Stand-in for the maker's HTTP library (org.braledex.http.util), which cannot be had: JSON text
 * parsed into plain Java objects by Jackson.
 */
package org.braledex.http.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/** Reads JSON text. */
public final class Json {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Json() {
    }

    /**
     * Parses JSON text into maps, lists, strings, numbers, booleans and nulls; null text gives null.
     *
     * @throws IOException if the text is not JSON
     */
    public static Object readJson(String json) throws IOException {
        return json == null ? null : MAPPER.readValue(json, Object.class);
    }
}
