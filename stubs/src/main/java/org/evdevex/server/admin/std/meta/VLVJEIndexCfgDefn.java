/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin.std.meta;

import org.evdevex.server.admin.AbstractManagedObjectDefinition;
import org.evdevex.server.admin.PropertyOption;
import org.evdevex.server.admin.StringPropertyDefinition;
import org.evdevex.server.admin.std.client.VLVJEIndexCfgClient;
import org.evdevex.server.admin.std.server.VLVJEIndexCfg;

/** The definition of a virtual list view index of a JE backend, named by its index name. */
public final class VLVJEIndexCfgDefn extends AbstractManagedObjectDefinition<VLVJEIndexCfgClient, VLVJEIndexCfg> {
    private static final VLVJEIndexCfgDefn INSTANCE = new VLVJEIndexCfgDefn();

    private static final StringPropertyDefinition PD_VLV_INDEX_NAME;

    static {
        StringPropertyDefinition.Builder builder = StringPropertyDefinition.createBuilder(INSTANCE, "vlv-index-name");
        builder.setOption(PropertyOption.MANDATORY);
        PD_VLV_INDEX_NAME = builder.getInstance();
        INSTANCE.registerPropertyDefinition(PD_VLV_INDEX_NAME);
    }

    private VLVJEIndexCfgDefn() {
        super("vlv-je-index", null);
    }

    public static VLVJEIndexCfgDefn getInstance() {
        return INSTANCE;
    }

    public StringPropertyDefinition getVLVIndexNamePropertyDefinition() {
        return PD_VLV_INDEX_NAME;
    }
}
