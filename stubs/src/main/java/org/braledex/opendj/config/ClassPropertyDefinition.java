/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be
 * had: a property whose value names a Java class.
 */
package org.braledex.opendj.config;

/** A property naming a class. */
public final class ClassPropertyDefinition {
    /**
     * Loads the named class, which must be of the type.
     *
     * @throws ClassNotFoundException if there is no such class
     * @throws ClassCastException if it is not of the type
     */
    public <T> Class<? extends T> loadClass(String className, Class<T> instanceOf) throws ClassNotFoundException {
        return Class.forName(className).asSubclass(instanceOf);
    }
}
