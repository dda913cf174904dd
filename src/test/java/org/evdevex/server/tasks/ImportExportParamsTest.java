/*
 * Builds ImportExportParams from lists of strings. It checks that validate parses them into DNs,
 * attribute types and filters, and that it refuses a malformed filter with an LdapException. The
 * server is initialized offline from a copy of template/ once, before any parameters are built.
 */
package org.evdevex.server.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.braledex.i18n.LocalizableMessageDescriptor.Arg2;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;
import org.evdevex.server.core.DirectoryServer;
import org.evdevex.server.tools.TemplateInstance;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportExportParamsTest {
    /**
     * The two-argument message descriptors below are looked up in this resource by key.
     */
    private static final String RESOURCE = "org.evdevex.server.tasks.import-export";
    private static final Arg2<Object, Object> BAD_BRANCH =
            new Arg2<>(ImportExportParamsTest.class, RESOURCE, "BAD_BRANCH", -1);
    private static final Arg2<Object, Object> BAD_FILTER =
            new Arg2<>(ImportExportParamsTest.class, RESOURCE, "BAD_FILTER", -1);

    @BeforeAll
    static void initializeServer(@TempDir Path instance) throws Exception {
        TemplateInstance.copyTo(instance);
        new DirectoryServer.InitializationBuilder(instance.resolve("config/config.ldif")).initialize();
    }

    @Test
    void validBranchesAttributesAndFiltersAreParsed() throws Exception {
        // In the order checked below, the arguments are the include branches, the exclude
        // branches, the include attributes, an empty list, the include filters and the exclude
        // filters.
        ImportExportParams params = new ImportExportParams(List.of("dc=example,dc=com"), List.of("ou=people,dc=example,dc=com"),
                List.of("cn", "mail"), List.of(), List.of("(objectClass=person)"), List.of("(uid=admin)"));
        // The getters are read only after validate has parsed the strings.
        params.validate(BAD_BRANCH, BAD_BRANCH, BAD_FILTER, BAD_FILTER);
        assertEquals(Set.of(Dn.valueOf("dc=example,dc=com")), params.getIncludeBranches());
        assertEquals(Set.of(Dn.valueOf("ou=people,dc=example,dc=com")), params.getExcludeBranches());
        assertEquals(2, params.getIncludeAttributeTypes().size());
        assertEquals(1, params.getIncludeFilters().size());
        assertTrue(params.getExcludeFilters().iterator().next().toString().contains("uid=admin"));
    }

    @Test
    void badFilterIsRefusedWithItsMessage() {
        ImportExportParams params = new ImportExportParams(List.of(), List.of(), List.of(), List.of(),
                List.of(), List.of("(uid=admin"));
        LdapException e = assertThrows(LdapException.class,
                () -> params.validate(BAD_BRANCH, BAD_BRANCH, BAD_FILTER, BAD_FILTER));
        assertEquals(ResultCode.UNWILLING_TO_PERFORM, e.getResultCode());
        // (uid=admin lacks its closing parenthesis. The message starts with the filter text and
        // goes on with the parse error.
        assertTrue(e.getMessage().startsWith("The filter (uid=admin is not a search filter: "), e.getMessage());
    }
}
