/*
 * Stand-in for the directory server's LDIF backend (org.evdevex.server.backends), a part of the host
 * that is not in this project, whose class the configuration of an ldif-backend names: its entries
 * are those of the LDIF file of its configuration, kept in memory and written back on each change;
 * a simple bind is checked against the entry's userPassword (PBKDF2-HMAC-SHA256), where an add or a
 * modify stores a clear-text userPassword value encoded. The tools do not back it up.
 */
package org.evdevex.server.backends;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Consumer;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.AttributeFilter;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.LinkedAttribute;
import org.braledex.opendj.ldap.LinkedHashMapEntry;
import org.braledex.opendj.ldap.Modification;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.controls.SubtreeDeleteRequestControl;
import org.braledex.opendj.ldap.messages.AddRequest;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.CompareRequest;
import org.braledex.opendj.ldap.messages.ModifyRequest;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.ldif.LdifEntryReader;
import org.braledex.opendj.ldif.LdifEntryWriter;
import org.braledex.opendj.server.config.server.BackendCfg;
import org.braledex.opendj.server.config.server.LdifBackendCfg;
import org.braledex.opendj.server.core.RequestContext;
import org.braledex.opendj.server.core.ResponseStream;
import org.evdevex.server.api.LocalBackend;
import org.evdevex.server.core.ModifyOperation;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.extensions.PBKDF2HmacSHA256PasswordStorageScheme;
import org.evdevex.server.monitors.LocalBackendMonitor;
import org.evdevex.server.types.AuthenticationInfo;
import org.evdevex.server.types.InitializationException;

/**
 * A backend whose entries are those of an LDIF file.
 *
 * @param <C> the configuration of the backend
 */
public class LDIFBackend<C extends BackendCfg> extends LocalBackend<C> {
    private final NavigableMap<Dn, Entry> entries = new ConcurrentSkipListMap<>();
    private final Set<Dn> baseDns = new TreeSet<>();
    private ServerContext serverContext;
    private Path ldifFile;
    private LocalBackendMonitor<?> monitor;

    @Override
    public void configureBackend(C cfg, ServerContext serverContext) {
        configure(serverContext, serverContext.getInstanceRoot().resolve(((LdifBackendCfg) cfg).getLdifFile()),
                ((LdifBackendCfg) cfg).getBaseDn());
    }

    /** Sets the context, the LDIF file and the base DNs of this backend. */
    public final void configure(ServerContext serverContext, Path ldifFile, Set<Dn> baseDns) {
        this.serverContext = serverContext;
        this.ldifFile = ldifFile;
        this.baseDns.addAll(baseDns);
    }

    protected final ServerContext getServerContext() {
        return serverContext;
    }

    /** Reads the entries of the LDIF file; a missing file holds none. */
    @Override
    public void openBackend() throws InitializationException {
        entries.clear();
        if (!Files.exists(ldifFile)) {
            return;
        }
        try (InputStream in = Files.newInputStream(ldifFile); LdifEntryReader reader = new LdifEntryReader(in)) {
            while (reader.hasNext()) {
                Entry entry = reader.readEntry();
                entries.put(entry.getName(), entry);
            }
        } catch (IOException e) {
            throw new InitializationException(LocalizableMessage.raw("Cannot read the entries of backend %s from %s: %s",
                    getBackendID(), ldifFile, e.getMessage()), e);
        }
    }

    @Override
    public void finalizeBackend() {
        entries.clear();
    }

    @Override
    public Set<Dn> getBaseDNs() {
        return baseDns;
    }

    @Override
    public boolean supports(BackendOperation backendOperation) {
        // Every operation is reported unsupported in this stub, unlike the server's LDIF backend,
        // which supports LDIF import and export.
        return false;
    }

    @Override
    public long getEntryCount() {
        return entries.size();
    }

    @Override
    public long getNumberOfEntriesInBaseDN(Dn baseDn) throws LdapException {
        if (!baseDns.contains(baseDn)) {
            throw LdapException.newLdapException(ResultCode.NO_SUCH_OBJECT,
                    LocalizableMessage.raw("%s is not a base DN of backend %s", baseDn, getBackendID()));
        }
        return entries.keySet().stream().filter(dn -> dn.isInScopeOf(baseDn)).count();
    }

    @Override
    public void registerBackendMonitor() {
        monitor = newBackendMonitor();
        serverContext.registerMonitorProvider(monitor);
        monitor.registerBaseDnMonitors();
    }

    /** Returns the monitor of this backend. */
    protected LocalBackendMonitor<?> newBackendMonitor() {
        return new LocalBackendMonitor<>(this, serverContext);
    }

    @Override
    public void deregisterBackendMonitor() {
        monitor.deregisterBaseDnMonitors();
        serverContext.deregisterMonitorProvider(monitor);
    }

    /**
     * Adds or replaces the entry, and saves the entries.
     *
     * @throws LdapException if the LDIF file cannot be written
     */
    protected final void put(Entry entry) throws LdapException {
        entries.put(entry.getName(), entry);
        save();
    }

    /** Returns the entry of the name, or null. */
    @Override
    public Entry getEntry(Dn name) {
        return entries.get(name);
    }

    /** The sample is every entry at and below the base DN, in the order of their names. */
    @Override
    public void sampleEntries(Consumer<Entry> consumer, Dn baseDn) {
        entries.values().stream().filter(e -> e.getName().isInScopeOf(baseDn)).forEach(consumer);
    }

    @Override
    public void replaceEntry(Entry oldEntry, Entry newEntry, ModifyOperation modifyOperation) throws LdapException {
        // This stub ignores the old entry and the modify operation and puts the new entry even
        // when no entry of that name exists, unlike the server's LDIF backend, which answers that
        // case with no such object.
        put(newEntry);
    }

    @Override
    public void handleRequest(RequestContext requestContext, Request request, Consumer<ResponseStream> out)
            throws LdapException {
        List<Response> responses = new ArrayList<>();
        Dn name = Requests.dnOfRequest(request);
        Entry entry = name == null ? null : entries.get(name);
        switch (request.getType()) {
        case SEARCH:
            SearchRequest search = (SearchRequest) request;
            requireEntry(entry, name);
            AttributeFilter attributes = attributeFilter(search.getAttributes());
            for (Entry candidate : entries.tailMap(name, true).values()) {
                if (search.getScope().matches(name, candidate.getName()) && search.getFilter().matches(candidate)) {
                    responses.add(Responses.newSearchResultEntry(attributes.filteredViewOf(candidate)));
                }
            }
            break;
        case BIND:
            bind(requestContext, (BindRequest) request, entry);
            break;
        case COMPARE:
            CompareRequest compare = (CompareRequest) request;
            requireEntry(entry, name);
            Attribute attribute = entry.getAttribute(compare.getAttributeDescription().toString());
            responses.add(Responses.newResult(attribute != null && attribute.contains(compare.getAssertionValue())
                    ? ResultCode.COMPARE_TRUE : ResultCode.COMPARE_FALSE));
            break;
        case ADD:
            if (entry != null) {
                throw error(ResultCode.ENTRY_ALREADY_EXISTS, "The entry %s already exists", name);
            }
            if (!baseDns.contains(name)) {
                requireEntry(entries.get(name.parent()), name.parent());
            }
            Entry added = ((AddRequest) request).toEntry();
            Attribute password = added.getAttribute("userPassword");
            if (password != null) {
                added.replaceAttribute("userPassword", encodedPasswords(password).toArray());
            }
            entries.put(name, added);
            save();
            added(requestContext, added);
            break;
        case DELETE:
            requireEntry(entry, name);
            // The subtree delete control removes the entries below too.
            if (request.getControls().stream().anyMatch(c -> c.getOid().equals(SubtreeDeleteRequestControl.OID))) {
                entries.keySet().removeIf(dn -> dn.isInScopeOf(name));
            } else if (entries.keySet().stream().anyMatch(dn -> !dn.equals(name) && dn.isInScopeOf(name))) {
                throw error(ResultCode.NOT_ALLOWED_ON_NONLEAF, "The entry %s has entries below it", name);
            }
            entries.remove(name);
            save();
            break;
        case MODIFY:
            requireEntry(entry, name);
            entries.put(name, modified(entry, ((ModifyRequest) request).getModifications()));
            save();
            break;
        default:
            throw error(ResultCode.UNWILLING_TO_PERFORM, "Backend %s does not handle %s requests", getBackendID(),
                    request.getType());
        }
        responses.add(Responses.newResult(ResultCode.SUCCESS));
        out.accept(ResponseStream.ofList(responses));
    }

    /** Called after an entry was added; does nothing here. */
    protected void added(RequestContext requestContext, Entry entry) throws LdapException {
    }

    private void bind(RequestContext requestContext, BindRequest bind, Entry entry) throws LdapException {
        Attribute password = entry == null ? null : entry.getAttribute("userPassword");
        if (password == null || password.stream().noneMatch(
                v -> PBKDF2HmacSHA256PasswordStorageScheme.passwordMatches(bind.getPassword(), v.toString()))) {
            throw error(ResultCode.INVALID_CREDENTIALS, "Invalid credentials");
        }
        requestContext.getClientConnection().setAuthenticationInfo(AuthenticationInfo.internal(entry));
    }

    private static Entry modified(Entry entry, List<Modification> modifications) throws LdapException {
        Entry copy = LinkedHashMapEntry.deepCopyOfEntry(entry);
        for (Modification modification : modifications) {
            Attribute attribute = encodedPasswords(modification.getAttribute());
            Attribute current = copy.getAttribute(attribute.getAttributeDescriptionAsString());
            switch (modification.getModificationType()) {
            case ADD:
                copy.addAttribute(attribute);
                break;
            case DELETE:
                if (current != null) {
                    current.removeAll(attribute.isEmpty() ? List.copyOf(current) : attribute);
                    if (current.isEmpty()) {
                        copy.removeAttribute(attribute.getAttributeDescription());
                    }
                }
                break;
            default:
                copy.removeAttribute(attribute.getAttributeDescription());
                if (!attribute.isEmpty()) {
                    copy.addAttribute(attribute);
                }
            }
        }
        return copy;
    }

    /**
     * Returns the attribute, a userPassword with each clear-text value encoded as setup encodes the
     * root user's password; a value already encoded is kept.
     */
    private static Attribute encodedPasswords(Attribute attribute) throws LdapException {
        if (!attribute.getAttributeDescriptionAsString().equalsIgnoreCase("userPassword")) {
            return attribute;
        }
        List<Object> values = new ArrayList<>();
        for (ByteString value : attribute) {
            values.add(value.toString().startsWith(PBKDF2HmacSHA256PasswordStorageScheme.STORAGE_SCHEME_PREFIX) ? value
                    : PBKDF2HmacSHA256PasswordStorageScheme.encodeOffline(value.toByteArray()));
        }
        return new LinkedAttribute(attribute.getAttributeDescription(), values);
    }

    /** Returns the filter of the attributes a search asks for; none asks for every user attribute. */
    private static AttributeFilter attributeFilter(List<String> requested) {
        AttributeFilter filter = new AttributeFilter().includeAllUserAttributes(requested.isEmpty());
        requested.forEach(a -> filter.includeAttribute(a, Schema.getDefaultSchema()));
        return filter;
    }

    private static void requireEntry(Entry entry, Dn name) throws LdapException {
        if (entry == null) {
            throw error(ResultCode.NO_SUCH_OBJECT, "The entry %s does not exist", name);
        }
    }

    private static LdapException error(ResultCode resultCode, String format, Object... args) {
        return LdapException.newLdapException(resultCode, LocalizableMessage.raw(format, args));
    }

    /**
     * This stub rewrites the LDIF file in place on every change, unlike the server's LDIF backend,
     * which writes a new file beside it first and then renames it over the old one.
     */
    private synchronized void save() throws LdapException {
        try {
            Files.createDirectories(ldifFile.getParent());
            try (OutputStream out = Files.newOutputStream(ldifFile); LdifEntryWriter writer = new LdifEntryWriter(out)) {
                for (Map.Entry<Dn, Entry> entry : entries.entrySet()) {
                    writer.writeEntry(entry.getValue());
                }
            }
        } catch (IOException e) {
            throw LdapException.newLdapException(ResultCode.OTHER, e);
        }
    }
}
