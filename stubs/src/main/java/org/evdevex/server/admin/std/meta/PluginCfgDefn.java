/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin.std.meta;

import org.evdevex.server.admin.AbstractManagedObjectDefinition;
import org.evdevex.server.admin.BooleanPropertyDefinition;
import org.evdevex.server.admin.DefinedDefaultBehaviorProvider;
import org.evdevex.server.admin.PropertyOption;
import org.evdevex.server.admin.std.client.PluginCfgClient;
import org.evdevex.server.admin.std.server.PluginCfg;

/** The definition of a plugin, the parent of every kind of plugin, with the properties they share. */
public final class PluginCfgDefn extends AbstractManagedObjectDefinition<PluginCfgClient, PluginCfg> {
    /** The extension points a plugin can be invoked at; a value is written as the lower-case name. */
    public enum PluginType {
        PREOPERATIONADD, PREOPERATIONMODIFY, PREOPERATIONMODIFYDN,
        POSTOPERATIONADD, POSTOPERATIONMODIFY, POSTOPERATIONMODIFYDN,
        POSTSYNCHRONIZATIONADD, POSTSYNCHRONIZATIONMODIFY, POSTSYNCHRONIZATIONMODIFYDN
    }

    private static final PluginCfgDefn INSTANCE = new PluginCfgDefn();

    private static final BooleanPropertyDefinition PD_ENABLED;

    private static final BooleanPropertyDefinition PD_INVOKE_FOR_INTERNAL_OPERATIONS;

    static {
        BooleanPropertyDefinition.Builder builder = BooleanPropertyDefinition.createBuilder(INSTANCE, "enabled");
        builder.setOption(PropertyOption.MANDATORY);
        PD_ENABLED = builder.getInstance();
        INSTANCE.registerPropertyDefinition(PD_ENABLED);
    }

    static {
        BooleanPropertyDefinition.Builder builder =
                BooleanPropertyDefinition.createBuilder(INSTANCE, "invoke-for-internal-operations");
        builder.setOption(PropertyOption.ADVANCED);
        builder.setDefaultBehaviorProvider(new DefinedDefaultBehaviorProvider<Boolean>("false"));
        PD_INVOKE_FOR_INTERNAL_OPERATIONS = builder.getInstance();
        INSTANCE.registerPropertyDefinition(PD_INVOKE_FOR_INTERNAL_OPERATIONS);
    }

    private PluginCfgDefn() {
        super("plugin", null);
    }

    public static PluginCfgDefn getInstance() {
        return INSTANCE;
    }

    public BooleanPropertyDefinition getEnabledPropertyDefinition() {
        return PD_ENABLED;
    }

    public BooleanPropertyDefinition getInvokeForInternalOperationsPropertyDefinition() {
        return PD_INVOKE_FOR_INTERNAL_OPERATIONS;
    }
}
