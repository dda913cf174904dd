/*
 * Reads the default values that two configuration property definitions declare, through their
 * definition singletons, and compares them as strings.
 */
package org.evdevex.server.admin.std.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.evdevex.server.admin.DefinedDefaultBehaviorProvider;
import org.junit.jupiter.api.Test;

class MetaDefinitionDefaultsTest {
    @Test
    void jeBackendDatabaseCachePercentDefaultsToTen() {
        // The cast below fails the test if this property's default provider is not a
        // DefinedDefaultBehaviorProvider.
        Object provider = JEBackendCfgDefn.getInstance().getDatabaseCachePercentPropertyDefinition()
                .getDefaultBehaviorProvider();
        assertEquals(List.of("10"), ((DefinedDefaultBehaviorProvider<?>) provider).getDefaultValues());
    }

    @Test
    void relaxedUniqueAttributePluginKeepsEveryDefaultPluginType() {
        Object provider = RelaxedUniqueAttributePluginCfgDefn.getInstance().getPluginTypePropertyDefinition()
                .getDefaultBehaviorProvider();
        List<String> values = ((DefinedDefaultBehaviorProvider<?>) provider).getDefaultValues();
        // Nine default plugin types, postsynchronizationmodifydn being the ninth.
        assertEquals(9, values.size());
        assertEquals("postsynchronizationmodifydn", values.get(8));
    }
}
