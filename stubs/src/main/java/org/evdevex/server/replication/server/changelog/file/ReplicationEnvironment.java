/*
 * Stand-in for the changelog of the directory server's replication server
 * (org.evdevex.server.replication.server.changelog.file), a part of the host that is not in this
 * project: the changelog database directory, where each domain has the directory <domainId>.dom,
 * and the file domains.state names each domain's id, generation id and base DN, one line each.
 */
package org.evdevex.server.replication.server.changelog.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.Dn;
import org.evdevex.server.replication.common.GenerationId;
import org.evdevex.server.replication.common.ReplicationServerId;
import org.evdevex.server.replication.server.ReplicationServer;
import org.evdevex.server.replication.server.changelog.api.ChangelogException;

/** The changelog database directory of a replication server. */
public final class ReplicationEnvironment {
    private static final String DOMAINS_STATE = "domains.state";

    /** The id and the base DN of a domain of the changelog. */
    public record DomainState(Dn domainDn, String domainId) {
    }

    /** The generation id of each domain of the changelog. */
    public record ChangelogState(Map<Dn, GenerationId> domainToGenerationId) {
    }

    private final Path directory;

    private ReplicationEnvironment(Path directory) {
        this.directory = directory;
    }

    /**
     * Opens the changelog database directory, which a running replication server or, offline, no
     * server uses.
     *
     * @throws ChangelogException if the directory cannot be made
     */
    public static ReplicationEnvironment newReplicationEnvironment(Path directory, ReplicationServerId serverId,
            ReplicationServer replicationServer, Clock clock) throws ChangelogException {
        try {
            Files.createDirectories(directory);
        } catch (IOException e) {
            throw new ChangelogException(LocalizableMessage.raw("Cannot make %s", directory), e);
        }
        return new ReplicationEnvironment(directory);
    }

    /**
     * Returns the domains of the changelog database directory.
     *
     * @throws ChangelogException if the state file cannot be read
     */
    public static Set<DomainState> readDomainsState(Path directory) throws ChangelogException {
        return readLines(directory).stream().map(l -> new DomainState(Dn.valueOf(l[2]), l[0]))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Returns the generation id of each domain.
     *
     * @throws ChangelogException if the state file cannot be read
     */
    public ChangelogState getChangelogState() throws ChangelogException {
        Map<Dn, GenerationId> generationIds = new LinkedHashMap<>();
        readLines(directory).forEach(l -> generationIds.put(Dn.valueOf(l[2]), GenerationId.valueOf(Long.parseLong(l[1]))));
        return new ChangelogState(generationIds);
    }

    /**
     * Forgets the domain's state, then records it anew with the generation id.
     *
     * @throws ChangelogException if the state file cannot be read
     * @throws IOException if it cannot be written
     */
    public void clearDomainStateAndWriteGenId(Dn domainDn, GenerationId generationId)
            throws ChangelogException, IOException {
        Map<Dn, String[]> lines = new LinkedHashMap<>();
        readLines(directory).forEach(l -> lines.put(Dn.valueOf(l[2]), l));
        String domainId = lines.containsKey(domainDn) ? lines.get(domainDn)[0] : String.valueOf(lines.size() + 1);
        lines.put(domainDn, new String[] { domainId, generationId.toString(), domainDn.toString() });
        Files.write(directory.resolve(DOMAINS_STATE),
                lines.values().stream().map(l -> String.join(":", l)).collect(Collectors.toList()));
    }

    private static List<String[]> readLines(Path directory) throws ChangelogException {
        Path file = directory.resolve(DOMAINS_STATE);
        try {
            return !Files.exists(file) ? List.of()
                    : Files.readAllLines(file).stream().filter(l -> !l.isBlank()).map(l -> l.split(":", 3))
                            .collect(Collectors.toList());
        } catch (IOException e) {
            throw new ChangelogException(LocalizableMessage.raw("Cannot read %s", file), e);
        }
    }
}
