/*
 * Stand-in for the maker's configuration tool dsconfig (org.braledex.opendj.config.dsconfig), which
 * cannot be had: edits a server's config.ldif offline. It knows the subcommands create-backend-index
 * (--backend-name, --index-name) and set-backend-prop (--backend-name), each with the properties of
 * its --set name:value options.
 */
package org.braledex.opendj.config.dsconfig;

import com.braledex.opendj.cli.ArgumentsBuilder;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ReturnCode;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.config.ConfigurationClient;
import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.config.client.ManagementContext;
import org.braledex.opendj.config.client.ldap.LdapManagementContext;
import org.braledex.opendj.server.config.client.BackendCfgClient;
import org.braledex.opendj.server.config.client.PluggableBackendCfgClient;
import org.braledex.opendj.server.config.meta.BackendIndexCfgDefn;

/** Offline dsconfig. */
public final class DsConfig {
    private DsConfig() {
    }

    /**
     * Runs a dsconfig subcommand on the configuration file that --configFile names.
     *
     * @throws ClientException if the subcommand is unknown or fails
     */
    public static void dsConfigEmbeddedOffline(ArgumentsBuilder arguments, PrintStream out, PrintStream err)
            throws ClientException {
        String[] args = arguments.toArray();
        Map<String, List<String>> options = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String name = args[i].replaceFirst("^--", "");
            // Only --no-prompt is read as a flag; every other option takes the next argument as
            // its value. The public dsconfig also has flags with no value, such as --help, which
            // here would consume the argument that follows.
            boolean hasValue = !name.equals("no-prompt") && i + 1 < args.length;
            options.computeIfAbsent(name, k -> new ArrayList<>()).add(hasValue ? args[++i] : "");
        }
        String subCommand = args.length > 0 ? args[0] : "";
        try (ManagementContext context =
                LdapManagementContext.newLdifManagementContext(Paths.get(option(options, "configFile")))) {
            BackendCfgClient backend = context.getRootConfiguration().getBackend(option(options, "backend-name"));
            ConfigurationClient object;
            if (subCommand.equals("create-backend-index") && backend instanceof PluggableBackendCfgClient) {
                object = ((PluggableBackendCfgClient) backend).createBackendIndex(BackendIndexCfgDefn.getInstance(),
                        option(options, "index-name"), null);
            } else if (subCommand.equals("set-backend-prop")) {
                object = backend;
            } else {
                throw new ClientException(ReturnCode.ERROR_USER_DATA,
                        LocalizableMessage.raw("The subcommand %s is not supported here", subCommand));
            }
            Map<String, List<String>> properties = new LinkedHashMap<>();
            for (String set : options.getOrDefault("set", List.of())) {
                properties.computeIfAbsent(set.substring(0, set.indexOf(':')), k -> new ArrayList<>())
                        .add(set.substring(set.indexOf(':') + 1));
            }
            for (Map.Entry<String, List<String>> property : properties.entrySet()) {
                set(object, property.getKey(), property.getValue());
            }
            object.commit();
        } catch (ClientException e) {
            throw e;
        } catch (Exception e) {
            throw new ClientException(ReturnCode.ERROR_UNEXPECTED, e);
        }
    }

    private static String option(Map<String, List<String>> options, String name) throws ClientException {
        List<String> values = options.get(name);
        if (values == null) {
            throw new ClientException(ReturnCode.ERROR_USER_DATA, LocalizableMessage.raw("The option --%s is missing", name));
        }
        return values.get(0);
    }

    /** Calls the setter of the property, "index-type" calling setIndexType. */
    private static void set(ConfigurationClient object, String property, List<String> values)
            throws ReflectiveOperationException {
        StringBuilder setter = new StringBuilder("set");
        for (String word : property.split("-")) {
            setter.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        for (Method method : object.getClass().getMethods()) {
            if (method.getName().equals(setter.toString()) && method.getParameterCount() == 1) {
                List<ValueOrExpression<String>> newValues = new ArrayList<>();
                values.forEach(value -> newValues.add(ValueOrExpression.newValue(value)));
                method.invoke(object, Collection.class.isAssignableFrom(method.getParameterTypes()[0])
                        ? newValues : newValues.get(0));
                return;
            }
        }
        throw new NoSuchMethodException("No property " + property);
    }
}
