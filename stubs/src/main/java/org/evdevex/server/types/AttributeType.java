/* Stand-in for a class of the directory server host (its types), which cannot be had. */
package org.evdevex.server.types;

/** An attribute type of the schema. */
public final class AttributeType {
}
