/*
 * Stand-in for the directory server's LDIF backend (org.evdevex.server.backends), a part of the host
 * that is not in this project, whose class the configuration of an ldif-backend names: its entries
 * are those of the LDIF file of its configuration. The tools do not back it up.
 */
package org.evdevex.server.backends;

import java.nio.file.Path;

import org.braledex.opendj.server.config.server.LdifBackendCfg;
import org.evdevex.server.api.LocalBackend;
import org.evdevex.server.core.ServerContext;

/** A local backend whose entries are those of an LDIF file. */
public class LDIFBackend extends LocalBackend<LdifBackendCfg> {
    private Path ldifFile;

    @Override
    public void configureBackend(LdifBackendCfg cfg, ServerContext serverContext) {
        ldifFile = serverContext.getInstanceRoot().resolve(cfg.getLdifFile());
    }

    @Override
    public void openBackend() {
    }

    @Override
    public boolean supports(BackendOperation backendOperation) {
        return false;
    }

    /** Returns the LDIF file holding the entries. */
    public Path getLdifFile() {
        return ldifFile;
    }
}
