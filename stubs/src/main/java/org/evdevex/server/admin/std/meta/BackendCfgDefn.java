/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin.std.meta;

import org.evdevex.server.admin.AbstractManagedObjectDefinition;
import org.evdevex.server.admin.BooleanPropertyDefinition;
import org.evdevex.server.admin.DNPropertyDefinition;
import org.evdevex.server.admin.EnumPropertyDefinition;
import org.evdevex.server.admin.PropertyOption;
import org.evdevex.server.admin.StringPropertyDefinition;
import org.evdevex.server.admin.std.client.BackendCfgClient;
import org.evdevex.server.admin.std.server.BackendCfg;

/** The definition of a backend, the parent of every kind of backend, with the properties they share. */
public final class BackendCfgDefn extends AbstractManagedObjectDefinition<BackendCfgClient, BackendCfg> {
    /** Whether a backend accepts writes. */
    public enum BackendWritabilityMode {
        DISABLED, ENABLED, INTERNAL_ONLY
    }

    private static final BackendCfgDefn INSTANCE = new BackendCfgDefn();

    private static final DNPropertyDefinition PD_BACKEND_BASE_DN;

    private static final BooleanPropertyDefinition PD_BACKEND_ENABLED;

    private static final StringPropertyDefinition PD_BACKEND_ID;

    private static final EnumPropertyDefinition<BackendWritabilityMode> PD_BACKEND_WRITABILITY_MODE;

    static {
        DNPropertyDefinition.Builder builder = DNPropertyDefinition.createBuilder(INSTANCE, "backend-base-dn");
        builder.setOption(PropertyOption.MULTI_VALUED);
        builder.setOption(PropertyOption.MANDATORY);
        PD_BACKEND_BASE_DN = builder.getInstance();
        INSTANCE.registerPropertyDefinition(PD_BACKEND_BASE_DN);
    }

    static {
        BooleanPropertyDefinition.Builder builder = BooleanPropertyDefinition.createBuilder(INSTANCE, "backend-enabled");
        builder.setOption(PropertyOption.MANDATORY);
        PD_BACKEND_ENABLED = builder.getInstance();
        INSTANCE.registerPropertyDefinition(PD_BACKEND_ENABLED);
    }

    static {
        StringPropertyDefinition.Builder builder = StringPropertyDefinition.createBuilder(INSTANCE, "backend-id");
        builder.setOption(PropertyOption.MANDATORY);
        PD_BACKEND_ID = builder.getInstance();
        INSTANCE.registerPropertyDefinition(PD_BACKEND_ID);
    }

    static {
        EnumPropertyDefinition.Builder<BackendWritabilityMode> builder =
                EnumPropertyDefinition.createBuilder(INSTANCE, "backend-writability-mode");
        builder.setOption(PropertyOption.MANDATORY);
        builder.setEnumClass(BackendWritabilityMode.class);
        PD_BACKEND_WRITABILITY_MODE = builder.getInstance();
        INSTANCE.registerPropertyDefinition(PD_BACKEND_WRITABILITY_MODE);
    }

    private BackendCfgDefn() {
        super("backend", null);
    }

    public static BackendCfgDefn getInstance() {
        return INSTANCE;
    }

    public DNPropertyDefinition getBackendBaseDNPropertyDefinition() {
        return PD_BACKEND_BASE_DN;
    }

    public BooleanPropertyDefinition getBackendEnabledPropertyDefinition() {
        return PD_BACKEND_ENABLED;
    }

    public StringPropertyDefinition getBackendIdPropertyDefinition() {
        return PD_BACKEND_ID;
    }

    public EnumPropertyDefinition<BackendWritabilityMode> getBackendWritabilityModePropertyDefinition() {
        return PD_BACKEND_WRITABILITY_MODE;
    }
}
