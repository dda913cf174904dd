/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin.std.meta;

import org.evdevex.server.admin.AbstractManagedObjectDefinition;
import org.evdevex.server.admin.AttributeTypePropertyDefinition;
import org.evdevex.server.admin.PropertyOption;
import org.evdevex.server.admin.std.client.JEIndexCfgClient;
import org.evdevex.server.admin.std.server.JEIndexCfg;

/** The definition of an attribute index of a JE backend, named by its indexed attribute. */
public final class JEIndexCfgDefn extends AbstractManagedObjectDefinition<JEIndexCfgClient, JEIndexCfg> {
    private static final JEIndexCfgDefn INSTANCE = new JEIndexCfgDefn();

    private static final AttributeTypePropertyDefinition PD_INDEX_ATTRIBUTE;

    static {
        AttributeTypePropertyDefinition.Builder builder =
                AttributeTypePropertyDefinition.createBuilder(INSTANCE, "index-attribute");
        builder.setOption(PropertyOption.MANDATORY);
        PD_INDEX_ATTRIBUTE = builder.getInstance();
        INSTANCE.registerPropertyDefinition(PD_INDEX_ATTRIBUTE);
    }

    private JEIndexCfgDefn() {
        super("je-index", null);
    }

    public static JEIndexCfgDefn getInstance() {
        return INSTANCE;
    }

    public AttributeTypePropertyDefinition getIndexAttributePropertyDefinition() {
        return PD_INDEX_ATTRIBUTE;
    }
}
