/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: the options of
 * decoding, here the schema.
 */
package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.schema.Schema;

/** Options of decoding protocol elements. */
public final class DecodeOptions {
    private Schema schema = Schema.getDefaultSchema();

    public DecodeOptions setSchema(Schema schema) {
        this.schema = schema;
        return this;
    }
}
