/*
 * Stand-in for the directory server's configuration handler (org.evdevex.server.config), a part of
 * the host that is not in this project: it reads config.ldif and presents its entries through the
 * generated server-side configuration interfaces (org.braledex.opendj.server.config.server *Cfg).
 * One reflective implementation serves every interface:
 *   getFooBar() / isFooBar()          -> the value(s) of attribute ds-cfg-foo-bar of the entry;
 *   getFooDn() / getFooDns()          -> the same, or of ds-cfg-foo when the entry has no ds-cfg-foo-dn(s);
 *   getFoo() returning a *Cfg         -> the entry below this one with objectClass ds-cfg-foo;
 *   getFoo(name) returning a *Cfg     -> the same, whose RDN value is name;
 *   listFoos(), listFoolies()         -> the RDN values of the entries below with objectClass ds-cfg-foo,
 *                                        ds-cfg-fooly;
 *   hasFoo()                          -> whether such an entry exists;
 *   dn()                              -> the entry's name; name() -> its RDN value;
 *   configurationClass()              -> the most specific *Cfg interface of the entry;
 *   addFooChangeListener(l) and remove -> nothing: the file is not changed while it is read.
 * An object also implements the *Cfg interface of each ds-cfg-* objectClass of its entry, so
 * "instanceof JeBackendCfg" works on a backend entry with objectClass ds-cfg-je-backend. A value
 * "&{file:path}" reads as the first line of that file, relative to the instance.
 */
package org.evdevex.server.config;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldif.LdifEntryReader;
import org.braledex.opendj.server.config.server.RootCfg;

/** The entries of a config.ldif, seen through the *Cfg interfaces. */
public final class ConfigurationEntries {
    private static final String CFG_PACKAGE = RootCfg.class.getPackageName() + ".";
    private static final String PREFIX = "ds-cfg-";
    private static final Pattern FILE_EXPRESSION = Pattern.compile("&\\{file:([^}]+)}");
    private final List<Entry> entries = new ArrayList<>();
    private final Path instanceRoot;

    /**
     * Reads the configuration file.
     *
     * @throws IOException if the file cannot be read or is not LDIF
     */
    public ConfigurationEntries(Path configFile) throws IOException {
        instanceRoot = configFile.toAbsolutePath().getParent().getParent();
        try (InputStream in = Files.newInputStream(configFile); LdifEntryReader reader = new LdifEntryReader(in)) {
            while (reader.hasNext()) {
                entries.add(reader.readEntry());
            }
        }
    }

    /**
     * Returns the root configuration, the first entry of the file.
     *
     * @throws ConfigException if the file holds no entry
     */
    public RootCfg getRootConfig() throws ConfigException {
        if (entries.isEmpty()) {
            throw new ConfigException(LocalizableMessage.raw("The configuration holds no entry"));
        }
        return view(RootCfg.class, entries.get(0));
    }

    private <T> T view(Class<T> type, Entry entry) {
        Set<Class<?>> interfaces = new LinkedHashSet<>(List.of(type));
        Attribute objectClasses = entry.getAttribute("objectClass");
        for (ByteString objectClass : objectClasses == null ? List.<ByteString>of() : objectClasses) {
            String name = objectClass.toString();
            if (name.startsWith(PREFIX)) {
                try {
                    interfaces.add(Class.forName(CFG_PACKAGE + camelCase(name.substring(PREFIX.length())) + "Cfg"));
                } catch (ClassNotFoundException e) {
                    // No interface for this object class: the view keeps the others.
                }
            }
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), interfaces.toArray(new Class<?>[0]),
                (proxy, method, args) -> invoke(proxy, entry, method, args)));
    }

    private Object invoke(Object proxy, Entry entry, Method method, Object[] args) throws ConfigException {
        String name = method.getName();
        Class<?> type = method.getReturnType();
        switch (name) {
        case "dn":
            return entry.getName();
        case "name":
            return rdnValue(entry);
        case "configurationClass":
            return mostSpecificCfg(proxy, method.getDeclaringClass());
        case "toString":
            return entry.getName().toString();
        case "hashCode":
            return entry.getName().hashCode();
        case "equals":
            return args[0] != null && Proxy.isProxyClass(args[0].getClass()) && args[0].toString().equals(entry.getName().toString());
        default:
            break;
        }
        if ((name.startsWith("add") || name.startsWith("remove")) && name.endsWith("ChangeListener")) {
            return null; // the configuration does not change while it is read
        }
        if (name.startsWith("list") && type == String[].class) {
            String plural = name.substring(4);
            return children(entry, plural.endsWith("ies") ? plural.replaceAll("ies$", "y")
                    : plural.substring(0, plural.length() - 1))
                    .map(ConfigurationEntries::rdnValue).toArray(String[]::new);
        }
        if (name.startsWith("has")) {
            return children(entry, name.substring(3)).findAny().isPresent();
        }
        if (type.isInterface() && type.getName().startsWith(CFG_PACKAGE)) {
            Stream<Entry> children = children(entry, name.substring(3));
            if (args != null) {
                children = children.filter(e -> rdnValue(e).equalsIgnoreCase(args[0].toString()));
            }
            Entry child = children.findFirst().orElseThrow(() -> new ConfigException(LocalizableMessage.raw(
                    "No configuration entry for %s%s below %s", name.substring(3), args == null ? "" : " " + args[0],
                    entry.getName())));
            return view(type, child);
        }
        String property = name.substring(name.startsWith("is") ? 2 : 3);
        String attribute = PREFIX + hyphenated(property);
        if (entry.getAttribute(attribute) == null) {
            attribute = PREFIX + hyphenated(property.replaceAll("Dns?$", ""));
        }
        return convert(entry.getAttribute(attribute), method.getGenericReturnType(), type);
    }

    /** Returns the interface of the view that extends the type and is extended by no other of its interfaces. */
    private static Class<?> mostSpecificCfg(Object proxy, Class<?> type) {
        List<Class<?>> interfaces = Arrays.asList(proxy.getClass().getInterfaces());
        return interfaces.stream().filter(i -> type.isAssignableFrom(i)
                && interfaces.stream().noneMatch(o -> o != i && i.isAssignableFrom(o))).findFirst().orElse(type);
    }

    private Stream<Entry> children(Entry entry, String objectClassName) {
        String objectClass = PREFIX + hyphenated(objectClassName);
        return entries.stream().filter(e -> e.getName().isInScopeOf(entry.getName())
                && e.containsAttribute("objectClass", objectClass));
    }

    private static String rdnValue(Entry entry) {
        try {
            return new DN(entry.getName().toString()).getRDN().getAttributeValues()[0];
        } catch (LDAPException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object convert(Attribute attribute, Type genericType, Class<?> type) throws ConfigException {
        if (Collection.class.isAssignableFrom(type)) {
            Class<?> element = (Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0];
            Collection<Object> values = SortedSet.class.isAssignableFrom(type) ? new TreeSet<>() : new LinkedHashSet<>();
            if (attribute != null) {
                attribute.forEach(v -> values.add(valueOf(v.toString(), element)));
            }
            return values;
        }
        String value = attribute == null ? null : evaluate(attribute.firstValueAsString());
        if (value == null) {
            return type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
        }
        return valueOf(value, type);
    }

    /**
     * Returns the value with its file expression replaced by the first line of the file.
     *
     * @throws ConfigException if the file cannot be read
     */
    private String evaluate(String value) throws ConfigException {
        Matcher matcher = FILE_EXPRESSION.matcher(value);
        if (!matcher.matches()) {
            return value;
        }
        try (Stream<String> lines = Files.lines(instanceRoot.resolve(matcher.group(1)))) {
            return lines.findFirst().orElse("");
        } catch (IOException e) {
            throw new ConfigException(LocalizableMessage.raw("Cannot read %s: %s", matcher.group(1), e.getMessage()));
        }
    }

    /** Converts a value by the static valueOf(String) of its type; enum constants are written in lower case with hyphens. */
    private static Object valueOf(String value, Class<?> type) {
        if (type == String.class) {
            return value;
        }
        if (type.isEnum()) {
            return Arrays.stream(type.getEnumConstants()).filter(c -> c.toString().replace('_', '-')
                    .equalsIgnoreCase(value)).findFirst().orElse(null);
        }
        Class<?> boxed = type == boolean.class ? Boolean.class : type == int.class ? Integer.class
                : type == long.class ? Long.class : type;
        try {
            return boxed.getMethod("valueOf", String.class).invoke(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot read " + value + " as " + type.getName(), e);
        }
    }

    /** "DbDirectory" becomes "db-directory", "DBDirectory" too. */
    private static String hyphenated(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1-$2").replaceAll("([A-Z])([A-Z][a-z])", "$1-$2")
                .toLowerCase(Locale.ROOT);
    }

    /** "je-backend" becomes "JeBackend". */
    private static String camelCase(String name) {
        return Arrays.stream(name.split("-")).map(p -> p.isEmpty() ? p : Character.toUpperCase(p.charAt(0)) + p.substring(1))
                .collect(Collectors.joining());
    }
}
