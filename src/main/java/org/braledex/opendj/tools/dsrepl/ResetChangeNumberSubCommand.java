/*
 * Resets the change number of a target replica so that it lines up with a change recorded on a
 * source replica. run opens connections to both servers and takes the change number either from
 * the constructor or from the source's lastChangeNumber. It looks that number up in the source
 * changelog to get its CSN and the DN of the changed entry. It then checks that both servers
 * report the same replication domains and picks the domain containing that DN. Finally it adds a
 * reset task on the target with the number, CSN and domain DN, and waits for the task. Every
 * failure surfaces as ClientException.
 */
package org.braledex.opendj.tools.dsrepl;

import static org.evdevex.messages.ServerMessages.*;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.LdapClientProvider;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.Tool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.ConnectionFactory;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.AddRequest;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.util.Pair;
import org.evdevex.server.backends.task.TaskState;
import org.evdevex.server.replication.common.CSN;

/** Implementation of the "dsrepl reset-change-number" tool subcommand. */
final class ResetChangeNumberSubCommand implements DsReplSubCommand {

    private final LdapClientProvider sourceLdapClientProvider;
    private final LdapClientProvider targetLdapClientProvider;
    private final Tool tool;
    /** The change number to start from; retrieved from the source server when {@code null}. */
    private Long startChangeNumber;

    /**
     * Constructs a new instance.
     *
     * @param sourceLdapClientProvider provides access to an LDAP connection to the source replica
     * @param targetLdapClientProvider provides access to an LDAP connection to the replica that will be modified
     * @param startChangeNumber the starting change number to use
     * @param tool the client-side tool, which will be used to display progress messages
     */
    ResetChangeNumberSubCommand(LdapClientProvider sourceLdapClientProvider,
            LdapClientProvider targetLdapClientProvider, Long startChangeNumber, Tool tool) {
        this.sourceLdapClientProvider = sourceLdapClientProvider;
        this.targetLdapClientProvider = targetLdapClientProvider;
        this.startChangeNumber = startChangeNumber;
        this.tool = tool;
    }

    @Override
    public void run() throws ClientException {
        // Four resources are closed in reverse order: target connection, target factory, source
        // connection, source factory.
        try (ConnectionFactory sourceConnFactory = DsReplUtils.newConnectionFactory(sourceLdapClientProvider);
             Connection sourceConn = sourceConnFactory.getConnection();
             ConnectionFactory targetConnFactory = DsReplUtils.newConnectionFactory(targetLdapClientProvider);
             Connection targetConn = targetConnFactory.getConnection()) {
            // The target replica id is passed first and the source id second, matching the
            // message's argument order.
            tool.println(INFO_DSREPL_RESET_CHANGE_NUMBER_START_MSG.get(
                    DsReplUtils.retrieveLocalReplicaId(targetConn), DsReplUtils.retrieveLocalReplicaId(sourceConn)));
            // A null constructor argument means the newest change on the source. The result is
            // stored in the field because the changelog search filter and the task attribute both
            // read it later.
            if (startChangeNumber == null) {
                startChangeNumber = getNewestChangeNumber(sourceConn);
            }
            tool.println(INFO_DSREPL_RESET_CHANGE_NUMBER_SELECTED_CN.get(startChangeNumber));
            // The first element is the change's CSN and the second is the DN of the entry that
            // change modified.
            Pair<CSN, Dn> sourceData = retrieveCsnAndDnFromSourceServer(sourceConn);
            // The domain is derived from the source change's DN but is only accepted if both
            // servers know it.
            final Dn targetBaseDn = retrieveDomainBaseDn(sourceConn, targetConn, sourceData.getSecond());
            tool.println(INFO_DSREPL_RESET_CHANGE_NUMBER_CSN_AND_DN.get(sourceData.getFirst(), targetBaseDn));
            Dn taskDn = createResetChangeNumberTask(targetConn, sourceData.getFirst(), targetBaseDn);
            DsReplUtils.waitUntilTaskEnds(targetConn, taskDn, new Progress(), tool);
            tool.println(INFO_PROGRESS_DONE.get());
        } catch (IOException e) {
            throw ClientException.unexpectedError(ERROR_DSREPL_RESET_CHANGE_NUMBER_ERROR_LAUNCHING.get(e), e);
        }
    }

    /**
     * Reads lastChangeNumber with a single-entry base-object search. A search failure is reported
     * as being unable to retrieve the newest change number.
     */
    private Long getNewestChangeNumber(final Connection conn) throws ClientException {
        try {
            final Entry entry =
                    conn.searchSingleEntry("", SearchScope.BASE_OBJECT, "objectclass=*", "lastChangeNumber");
            return entry.parseAttribute("lastChangeNumber").asLong();
        } catch (org.braledex.opendj.ldap.LdapException e) {
            throw ClientException.unexpectedError(ERROR_DSREPL_RESET_CHANGE_NUMBER_UNABLE_TO_RETRIEVE_NEWEST_CN.get(), e);
        }
    }

    private Pair<CSN, Dn> retrieveCsnAndDnFromSourceServer(Connection conn) throws ClientException {
        // Searches the whole cn=changelog subtree for entries whose changeNumber equals
        // startChangeNumber, requesting only the three attributes used below.
        final SearchRequest request = Requests.newSearchRequest(Dn.valueOf("cn=changelog"),
                SearchScope.WHOLE_SUBTREE, Filter.equality("changeNumber", startChangeNumber),
                "changeNumber", "replicationCSN", "targetDN");
        final List<Entry> entries = new ArrayList<>();
        try {
            conn.search(request, entries);
        } catch (final LdapException e) {
            throw ClientException.unexpectedError(ERROR_DSREPL_RESET_CHANGE_NUMBER_SEARCH_ERROR.get(startChangeNumber, e), e);
        }
        // No matching entry means the source has no record of that change number, so nothing can
        // be reset.
        if (entries.isEmpty()) {
            throw ClientException.unexpectedError(ERROR_DSREPL_RESET_CHANGE_NUMBER_UNKNOWN_CN.get(startChangeNumber));
        }
        // Only the first entry is used; any further matches are ignored.
        final Entry entry = entries.get(0);
        final String startCsn = entry.parseAttribute("replicationCSN").asString();
        // The CSN and the target DN are both required, and each has its own error naming the
        // change number.
        if (startCsn == null) {
            throw ClientException.unexpectedError(ERROR_DSREPL_RESET_CHANGE_NUMBER_NO_CSN_FOUND.get(startChangeNumber));
        }

        final Dn targetDN = entry.parseAttribute("targetDN").asDn();
        if (targetDN == null) {
            throw ClientException.unexpectedError(ERROR_DSREPL_RESET_CHANGE_NUMBER_NO_BASE_DN_FOUND.get(startChangeNumber));
        }
        return Pair.of(CSN.valueOf(startCsn), targetDN);
    }

    private Dn retrieveDomainBaseDn(Connection sourceConn, Connection targetConn, Dn targetDn) throws ClientException {
        // Each single-level child with ds-mon-domain-name under this monitoring entry names one
        // replication domain; the DN is parsed with the core schema.
        final Dn cnChangelogDn = Dn.valueOf("cn=changelog,cn=replication,cn=monitor", Schema.getCoreSchema());
        final SearchRequest request = Requests.newSearchRequest(
                cnChangelogDn, SearchScope.SINGLE_LEVEL, Filter.present("ds-mon-domain-name"), "ds-mon-domain-name");

        final Set<Dn> sourceDomains = findServerDomains(sourceConn, request);
        final Set<Dn> targetDomains = findServerDomains(targetConn, request);
        // Set equality ignores order but requires identical DNs. For example, source {dc=a} and
        // target {dc=a, dc=b} fail here. Mismatch is tested first, so two empty sets reach the
        // second error.
        if (!sourceDomains.equals(targetDomains)) {
            throw ClientException.unexpectedError(ERROR_DSREPL_RESET_CHANGE_NUMBER_DOMAINS_DO_NOT_MATCH.get());
        } else if (sourceDomains.isEmpty()) {
            throw ClientException.unexpectedError(ERROR_DSREPL_RESET_CHANGE_NUMBER_NO_DOMAIN_FOUND.get());
        }
        // Returns a domain equal to or above the change's DN. For example, uid=x,ou=people,dc=a
        // matches dc=a. The set has no defined order, so if several domains contain the DN, which
        // one is returned is not fixed.
        for (Dn domainDn : sourceDomains) {
            if (targetDn.isSubordinateOrEqualTo(domainDn)) {
                return domainDn;
            }
        }
        throw ClientException.unexpectedError(ERROR_DSREPL_RESET_CHANGE_NUMBER_NO_MATCHING_DOMAIN_FOUND.get(targetDn));
    }

    /**
     * Collects the monitoring entries of one server. A non-success result becomes a
     * ClientException whose return code is mapped from the LDAP result code, while an
     * LdapException is wrapped as an unexpected error.
     */
    private Set<Dn> findServerDomains(Connection conn, SearchRequest request) throws ClientException {
        final Collection<SearchResultEntry> sourceEntries = new HashSet<>();
        try {
            final Result result = conn.search(request, sourceEntries);
            if (!result.isSuccess()) {
                final ResultCode rc = result.getResultCode();
                throw new ClientException(
                        ReturnCode.valueOf(rc), ERROR_DSREPL_RESET_CHANGE_NUMBER_UNSUCCESSFUL_WHEN_SEARCHING_DOMAIN.get(rc));
            }
        } catch (final LdapException e) {
            throw ClientException.unexpectedError(ERROR_DSREPL_RESET_CHANGE_NUMBER_ERROR_WHEN_SEARCHING_DOMAIN.get(e));
        }
        // Entries are mapped to domain DNs, and duplicate DNs collapse into one set element.
        return sourceEntries.stream()
                .map(e -> e.parseAttribute("ds-mon-domain-name").asDn())
                .collect(Collectors.toSet());
    }

    /**
     * Builds the task add request with the task class name and three attributes: the number to
     * reset to, the CSN and the domain base DN. An LdapException is not wrapped here and
     * propagates to the caller.
     */
    private Dn createResetChangeNumberTask(Connection conn, CSN newStartCSN, Dn targetBaseDn) throws LdapException {
        final AddRequest addRequest = DsReplUtils.createServerTask(
                "ds-task-reset-change-number", "org.evdevex.server.tasks.ResetChangeNumberTask")
                .addAttribute("ds-task-reset-change-number-to", startChangeNumber)
                .addAttribute("ds-task-reset-change-number-csn", newStartCSN)
                .addAttribute("ds-task-reset-change-number-base-dn", targetBaseDn);
        return DsReplUtils.sendTaskToServer(conn, "dsrepl-reset-cn", addRequest);
    }

    /**
     * Picks the log-quoting error only when a last log message is present, otherwise reports just
     * the task state.
     */
    private static final class Progress implements DsReplUtils.TaskProgress {

        @Override
        public LocalizableMessage getErrorFromLastMessage(final String lastLogMsg, final TaskState taskState) {
            return lastLogMsg != null
                    ? ERROR_DSREPL_RESET_CHANGE_NUMBER_DURING_TASK_WITH_LOG.get(lastLogMsg, taskState)
                    : ERROR_DSREPL_RESET_CHANGE_NUMBER_DURING_TASK_WITHOUT_LOG.get(taskState);
        }
    }
}
