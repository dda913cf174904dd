/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

import java.util.List;

/** A property with no value of its own takes these default values, given as strings. */
public final class DefinedDefaultBehaviorProvider<T> extends DefaultBehaviorProvider<T> {
    private final List<String> values;

    public DefinedDefaultBehaviorProvider(String... values) {
        this.values = List.of(values);
    }

    /** Returns the default values as strings, in the order given. */
    public List<String> getDefaultValues() {
        return values;
    }
}
