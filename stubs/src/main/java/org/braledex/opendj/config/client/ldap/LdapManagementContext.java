/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be
 * had: offline editing of a server's config.ldif. Each configuration object is one entry below
 * cn=config; its object classes name its kind ("ds-cfg-ldif-backend" for LdifBackendCfgClient)
 * and a property "listen-port" is the attribute "ds-cfg-listen-port". The client views are
 * dynamic proxies over the entries; a commit writes the whole file back. LDIF is read and written
 * by the UnboundID LDAP SDK.
 */
package org.braledex.opendj.config.client.ldap;

import static java.util.Map.entry;

import com.braledex.opendj.util.VersionMismatchException;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldif.LDIFException;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.ldif.LDIFWriter;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.config.AdminException;
import org.braledex.opendj.config.ConfigurationClient;
import org.braledex.opendj.config.LdapProfile;
import org.braledex.opendj.config.ManagedObjectNotFoundException;
import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.config.client.ManagementContext;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entries;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ModificationType;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.ModifyRequest;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldif.ConnectionEntryReader;
import org.braledex.opendj.server.config.client.RootCfgClient;

/** Reads and edits the configuration objects of a config.ldif file. */
public final class LdapManagementContext implements ManagementContext {
    private static final String CLIENT_PACKAGE = "org.braledex.opendj.server.config.client.";
    private static final String ROOT_DN = "cn=config";
    /** Where the objects of each relation are, below their parent; {} stands for the object's name. */
    private static final Map<String, String> RELATIONS = Map.ofEntries(
            entry("GlobalConfiguration", ""),
            entry("AdministrationConnector", "cn=Administration Connector"),
            entry("CryptoManager", "cn=Crypto Manager"),
            entry("PluginRoot", "cn=Plugins"),
            entry("Plugin", "cn={}"),
            entry("Backend", "ds-cfg-backend-id={},cn=Backends"),
            entry("BackendIndex", "ds-cfg-attribute={},cn=Index"),
            entry("ConnectionHandler", "cn={},cn=Connection Handlers"),
            entry("KeyManagerProvider", "cn={},cn=Key Manager Providers"),
            entry("TrustManagerProvider", "cn={},cn=Trust Manager Providers"),
            entry("LogPublisher", "cn={},cn=Loggers"),
            entry("SynchronizationProvider", "cn={},cn=Synchronization Providers"),
            entry("PasswordPolicy", "cn={},cn=Password Policies"),
            entry("PasswordStorageScheme", "cn={},cn=Password Storage Schemes"),
            entry("ReplicationDomain", "cn={},cn=domains"),
            entry("ReplicationServer", "cn=replication server"));

    private final Path file;
    private final Connection connection;
    private final Map<DN, Entry> entries = new LinkedHashMap<>();

    private LdapManagementContext(final Path file, final Connection connection) {
        this.file = file;
        this.connection = connection;
    }

    /**
     * Opens a configuration file for editing.
     *
     * @param file the config.ldif file
     * @return the context that edits it
     * @throws IOException if the file cannot be read
     * @throws VersionMismatchException if the file belongs to another version of the server
     */
    public static ManagementContext newLdifManagementContext(final Path file)
            throws IOException, VersionMismatchException {
        final LdapManagementContext context = new LdapManagementContext(file, null);
        try (LDIFReader reader = new LDIFReader(file.toFile())) {
            for (Entry entry = reader.readEntry(); entry != null; entry = reader.readEntry()) {
                context.entries.put(dn(entry.getDN()), entry);
            }
        } catch (final LDIFException e) {
            throw new IOException(e.getMessage(), e);
        }
        return context;
    }

    /**
     * Edits the configuration of a running server through the connection: it is read, once, when
     * the root configuration is first asked for an object; a commit sends the changes of its object to
     * the server as a modify request.
     *
     * @param connection a connection bound with the right to read and change cn=config
     * @param profile the mapping of the configuration objects to entries
     * @return the context that edits it
     * @throws VersionMismatchException if the server runs another version; this stand-in checks none
     */
    public static ManagementContext newManagementContext(final Connection connection, final LdapProfile profile)
            throws VersionMismatchException {
        // The profile is ignored here: entries are found through the fixed RELATIONS table and the
        // "ds-cfg-" naming. The framework's class instead maps configuration objects to entries
        // through the profile it is given.
        return new LdapManagementContext(null, connection);
    }

    /** Reads cn=config through the connection, the first time only. */
    private void load() throws LdapException {
        if (connection == null || !entries.isEmpty()) {
            return;
        }
        try (ConnectionEntryReader reader =
                connection.search(Requests.newSearchRequest(ROOT_DN, SearchScope.WHOLE_SUBTREE))) {
            while (reader.hasNext()) {
                final Entry entry = Entries.toUnboundIdEntry(reader.readEntry());
                entries.put(dn(entry.getDN()), entry);
            }
        }
    }

    @Override
    public RootCfgClient getRootConfiguration() {
        final Entry root = entries.get(dn(ROOT_DN));
        return (RootCfgClient) view(RootCfgClient.class, root != null ? root : new Entry(ROOT_DN,
                new Attribute("objectClass", "top")), false);
    }

    @Override
    public void close() {
        // every commit has written the file already
    }

    private void write(final Entry before, final Entry after) throws LdapException {
        if (file == null) {
            final ModifyRequest modify = Requests.newModifyRequest(Dn.valueOf(after.getDN()));
            for (final Modification m : Entry.diff(before, after, true)) {
                modify.addModification(ModificationType.valueOf(m.getModificationType().getName().toUpperCase()),
                        m.getAttributeName(), (Object[]) m.getValues());
            }
            if (!modify.getModifications().isEmpty()) {
                connection.modify(modify);
            }
            return;
        }
        try (LDIFWriter writer = new LDIFWriter(file.toFile())) {
            for (final Entry entry : entries.values()) {
                writer.writeEntry(entry);
            }
        } catch (final IOException e) {
            throw LdapException.newLdapException(ResultCode.OTHER, e.toString(), e);
        }
    }

    private Object view(final Class<?> type, final Entry entry, final boolean isNew) {
        final Set<Class<?>> interfaces = new LinkedHashSet<>(List.of(type));
        for (final String objectClass : entry.getObjectClassValues()) {
            if (objectClass.startsWith("ds-cfg-")) {
                try {
                    interfaces.add(Class.forName(CLIENT_PACKAGE + camelCase(objectClass.substring(7)) + "CfgClient"));
                } catch (final ClassNotFoundException e) {
                    // an object class that no client view stands for
                }
            }
        }
        return Proxy.newProxyInstance(type.getClassLoader(), interfaces.toArray(new Class<?>[0]),
                new ManagedObject(entry.duplicate(), isNew));
    }

    private static DN dn(final String dn) {
        try {
            return new DN(dn);
        } catch (final LDAPException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Returns the name of an object of the relation below the parent. */
    private static DN childDn(final DN parent, final String relation, final String name) {
        final String rdns = RELATIONS.get(relation);
        if (rdns == null) {
            throw new UnsupportedOperationException("no configuration relation " + relation);
        }
        DN dn = parent;
        final String[] names = rdns.isEmpty() ? new String[0] : rdns.split(",");
        for (int i = names.length - 1; i >= 0; i--) {
            final String[] typeAndValue = names[i].split("=", 2);
            final String value = "{}".equals(typeAndValue[1]) ? name : typeAndValue[1];
            dn = new DN(new RDN(typeAndValue[0], value), dn);
        }
        return dn;
    }

    /** "ldap-connection-handler" gives "LdapConnectionHandler". */
    private static String camelCase(final String hyphenated) {
        final StringBuilder builder = new StringBuilder();
        for (final String word : hyphenated.split("-")) {
            builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return builder.toString();
    }

    /** "SslCertNickname" gives "ssl-cert-nickname". */
    private static String hyphenated(final String camelCase) {
        return camelCase.replaceAll("([a-z0-9])([A-Z])", "$1-$2")
                .replaceAll("([A-Z])([A-Z][a-z])", "$1-$2").toLowerCase();
    }

    /** A configuration object: its entry, changed by the setters and written by commit. */
    private final class ManagedObject implements InvocationHandler {
        private final Entry entry;
        private boolean isNew;

        private ManagedObject(final Entry entry, final boolean isNew) {
            this.entry = entry;
            this.isNew = isNew;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Exception {
            load();
            final String name = method.getName();
            final int arity = args == null ? 0 : args.length;
            if (name.equals("commit") && arity == 0) {
                commit();
                return null;
            } else if (name.equals("toString") && arity == 0) {
                return entry.getDN();
            } else if (name.equals("hashCode") && arity == 0) {
                return entry.getParsedDN().hashCode();
            } else if (name.equals("equals") && arity == 1) {
                return proxy == args[0];
            } else if (name.startsWith("set") && arity == 1) {
                set(hyphenated(name.substring(3)), args[0]);
                return null;
            } else if (name.startsWith("create") && (arity == 2 || arity == 3)) {
                final ManagedObjectDefinition<?, ?> definition = (ManagedObjectDefinition<?, ?>) args[0];
                final Entry child = new Entry(childDn(entry.getParsedDN(), name.substring(6),
                        arity == 3 ? (String) args[1] : null));
                child.addAttribute("objectClass", "top");
                child.addAttribute("objectClass", definition.getObjectClasses());
                definition.getDefaultProperties().forEach((property, value) -> child.addAttribute("ds-cfg-" + property, value));
                for (final RDN rdn : child.getParsedDN().getRDNs()) {
                    for (int i = 0; i < rdn.getAttributeNames().length; i++) {
                        child.addAttribute(rdn.getAttributeNames()[i], rdn.getAttributeValues()[i]);
                    }
                    break;
                }
                return view(definition.getClientClass(), child, true);
            } else if (name.startsWith("get") && ConfigurationClient.class.isAssignableFrom(method.getReturnType())
                    && arity <= 1) {
                final DN dn = childDn(entry.getParsedDN(), name.substring(3), arity == 1 ? (String) args[0] : null);
                final Entry child = entries.get(dn);
                if (child == null) {
                    throw new ManagedObjectNotFoundException(LocalizableMessage.raw("The configuration has no entry %s", dn));
                }
                return view(method.getReturnType(), child, false);
            } else if (name.startsWith("get") && method.getReturnType() == ValueOrExpression.class && arity == 0) {
                return get(hyphenated(name.substring(3)), method);
            } else if (name.startsWith("is") && method.getReturnType() == ValueOrExpression.class && arity == 0) {
                return get(hyphenated(name.substring(2)), method);
            } else if (name.startsWith("get") && Set.class.isAssignableFrom(method.getReturnType()) && arity == 0) {
                return getAll(hyphenated(name.substring(3)), method);
            } else if (name.startsWith("list") && method.getReturnType() == String[].class && arity == 0) {
                final String relation = name.substring(4).replaceAll("ies$", "y").replaceAll("s$", "");
                final DN parent = childDn(entry.getParsedDN(), relation, "x").getParent();
                return entries.keySet().stream().filter(dn -> parent.equals(dn.getParent()))
                        .map(dn -> dn.getRDN().getAttributeValues()[0]).toArray(String[]::new);
            }
            throw new UnsupportedOperationException(method.toString());
        }

        /** Returns the value of a property, converted by the valueOf(String) of its type; null when it has none. */
        private Object get(final String property, final Method method) throws ReflectiveOperationException {
            final String value = entry.getAttributeValue("ds-cfg-" + property);
            if (value == null) {
                return null;
            }
            final Class<?> type = (Class<?>) ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
            return ValueOrExpression.newValue(type == String.class ? value : type.getMethod("valueOf", String.class).invoke(null, value));
        }

        /** Returns the values of a multi-valued property, each converted as by {@link #get}. */
        private Object getAll(final String property, final Method method) throws ReflectiveOperationException {
            final Type element = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
            final Class<?> type = (Class<?>) ((ParameterizedType) element).getActualTypeArguments()[0];
            final Set<ValueOrExpression<?>> values = new TreeSet<>();
            final String[] texts = entry.getAttributeValues("ds-cfg-" + property);
            for (final String value : texts == null ? new String[0] : texts) {
                values.add(ValueOrExpression.newValue(
                        type == String.class ? value : type.getMethod("valueOf", String.class).invoke(null, value)));
            }
            return values;
        }

        private void set(final String property, final Object value) {
            final String attribute = "ds-cfg-" + property;
            entry.removeAttribute(attribute);
            final Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value == null ? List.of() : List.of(value);
            if (!values.isEmpty()) {
                entry.addAttribute(attribute, values.stream().map(Object::toString).collect(Collectors.toList()));
            }
        }

        private void commit() throws LdapException, AdminException {
            final DN dn = dn(entry.getDN());
            if (isNew && entries.containsKey(dn)) {
                throw new AdminException(LocalizableMessage.raw("The configuration already has an entry %s", dn));
            }
            addMissingParents(dn.getParent());
            final Entry before = entries.put(dn, entry.duplicate());
            isNew = false;
            write(before, entry);
        }

        private void addMissingParents(final DN dn) {
            if (dn == null || entries.containsKey(dn)) {
                return;
            }
            addMissingParents(dn.getParent());
            final Entry branch = new Entry(dn);
            branch.addAttribute("objectClass", "top", "ds-cfg-branch");
            branch.addAttribute(dn.getRDN().getAttributeNames()[0], dn.getRDN().getAttributeValues()[0]);
            entries.put(dn, branch);
        }
    }
}
