/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be
 * had: how a property behaves when it has no value.
 */
package org.braledex.opendj.config;

/** How a property behaves when it has no value. */
public abstract class DefaultBehaviorProvider<T> {
}
