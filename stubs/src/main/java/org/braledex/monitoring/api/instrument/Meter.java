/*
 * Stand-in for the maker's monitoring API (org.braledex.monitoring), which cannot be had: a meter, known by its id.
 */
package org.braledex.monitoring.api.instrument;

import java.util.ArrayList;
import java.util.List;

/** A meter of the registry. */
public interface Meter {
    Id getId();

    /** The kinds of meter. */
    enum Type {
        COUNTER, GAUGE, TIMER, DISTRIBUTION_SUMMARY, OTHER
    }

    /** The identity of a meter: a dimensional name with tags, and a hierarchical name. */
    final class Id {
        private final String name;
        private final List<Tag> tags = new ArrayList<>();
        private final String baseUnit;
        private final String description;
        private final String hierarchicalName;
        private final Type type;

        /** An id; the hierarchical name is the name when none is given. */
        public Id(String name, Iterable<Tag> tags, String baseUnit, String description, String hierarchicalName,
                Type type) {
            this.name = name;
            tags.forEach(this.tags::add);
            this.baseUnit = baseUnit;
            this.description = description;
            this.hierarchicalName = hierarchicalName != null ? hierarchicalName : name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public List<Tag> getTags() {
            return tags;
        }

        /** Returns the value of the tag of the key, or null. */
        public String getTag(String key) {
            return tags.stream().filter(t -> t.getKey().equals(key)).map(Tag::getValue).findFirst().orElse(null);
        }

        public String getBaseUnit() {
            return baseUnit;
        }

        public String getDescription() {
            return description;
        }

        public String getHierarchicalName() {
            return hierarchicalName;
        }

        public Type getType() {
            return type;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Id && name.equals(((Id) o).name) && tags.equals(((Id) o).tags)
                    && hierarchicalName.equals(((Id) o).hierarchicalName);
        }

        @Override
        public int hashCode() {
            return name.hashCode() * 31 + hierarchicalName.hashCode();
        }

        @Override
        public String toString() {
            return name + tags + " h=" + hierarchicalName;
        }
    }
}
