package org.evdevex.server.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.opendj.config.ExpressionException;
import org.braledex.opendj.config.Expressions;
import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.server.config.client.BackendCfgClient;
import org.braledex.opendj.server.config.client.LdifBackendCfgClient;
import org.braledex.opendj.server.config.client.MemoryBackendCfgClient;
import org.braledex.opendj.server.config.client.PluggableBackendCfgClient;
import org.braledex.opendj.server.config.client.ProxyBackendCfgClient;
import org.braledex.opendj.server.config.server.BackendCfg;
import org.braledex.opendj.server.config.server.LdifBackendCfg;
import org.braledex.opendj.server.config.server.MemoryBackendCfg;
import org.braledex.opendj.server.config.server.PluggableBackendCfg;
import org.braledex.opendj.server.config.server.ProxyBackendCfg;
import org.braledex.opendj.server.config.server.RootCfg;
import org.evdevex.messages.ToolMessages;
import org.evdevex.server.api.LocalBackend;
import org.evdevex.server.core.DirectoryServer;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.util.StaticUtils;

/**
 * This class provides utility methods that may be used by several utilities
 * used to interact with the backend.
 */
public final class BackendToolUtils
{
  /** The logger for this class. */
  private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();

  /** Private constructor. */
  private BackendToolUtils() {}

  /** All information to manage a local backend. */
  public static final class BackendInfo
  {
    private final LocalBackend<?> backend;
    private final BackendCfg config;

    /**
     * Pairs a backend with the configuration it was configured from in getLocalBackends.
     */
    BackendInfo(final LocalBackend<?> backend, final BackendCfg config)
    {
      this.backend = backend;
      this.config = config;
    }

    public LocalBackend<?> getLocalBackend()
    {
      return backend;
    }

    public BackendCfg getConfig()
    {
      return config;
    }
  }

  /**
   * Obtains the backend config bean and backend class instance for every local
   * backend in the server.
   *
   * @return the list of BackendInfos or an empty list if no backend could be
   * retrieved
   */
  public static List<BackendInfo> getLocalBackends()
  {
    return getLocalBackends(DirectoryServer.getInstance().getServerContext());
  }

  /**
   * Obtains the enabled local backends of the server, each configured.
   *
   * @param serverContext the context of the server
   * @return the enabled local backends, or none if a backend could not be retrieved
   */
  public static Collection<LocalBackend<?>> getEnabledLocalBackends(final ServerContext serverContext)
  {
    return getLocalBackends(serverContext).stream()
        .filter(backendInfo -> backendInfo.getConfig().isEnabled())
        .map(BackendInfo::getLocalBackend)
        .collect(Collectors.toList());
  }

  /**
   * Obtains the backend config bean and backend class instance for every local
   * backend of the server.
   *
   * @param serverContext the context of the server
   * @return the list of BackendInfos or an empty list if no backend could be
   * retrieved
   */
  public static List<BackendInfo> getLocalBackends(final ServerContext serverContext)
  {
    try
    {
      final List<BackendInfo> results = new ArrayList<>();
      final RootCfg rootCfg = serverContext.getRootConfig();
      for (final String backendID : rootCfg.listBackends())
      {
        final BackendCfg cfg = rootCfg.getBackend(backendID);
        final String className = cfg.getJavaClass();
        final Class<?> backendClass = getBackendClass(className, cfg.dn());
        // Backend classes that do not extend LocalBackend are skipped without any log entry.
        if (LocalBackend.class.isAssignableFrom(backendClass))
        {
          try
          {
            // Requires the backend class to have an accessible no-argument constructor; otherwise
            // the exception lands in the catch below.
            LocalBackend backend = (LocalBackend) backendClass.newInstance();
            backend.setBackendID(backendID);
            backend.configureBackend(cfg, serverContext);
            results.add(new BackendInfo(backend, cfg));
          }
          catch (Exception e)
          {
            logger.error(ToolMessages.ERR_CANNOT_INSTANTIATE_BACKEND_CLASS, className, cfg.dn(),
                StaticUtils.getExceptionMessage(e));
            // One backend that cannot be instantiated or configured discards every backend already
            // gathered, so callers get either all local backends or none.
            return Collections.emptyList();
          }
        }
      }
      return results;
    }
    catch (Exception e)
    {
      // Reached when the server context, the root config or a backend class cannot be obtained; a
      // class-loading failure was already logged, other failures are not.
      return Collections.emptyList();
    }
  }

  private static Class<?> getBackendClass(final String backendClassName, final Dn cfgDn) throws Exception
  {
    try
    {
      return Class.forName(backendClassName);
    }
    catch (Exception e)
    {
      logger.error(ToolMessages.ERR_CANNOT_LOAD_BACKEND_CLASS, backendClassName, cfgDn,
          StaticUtils.getExceptionMessage(e));
      // Rethrown after logging so getLocalBackends abandons the whole scan instead of skipping
      // only this backend.
      throw e;
    }
  }

  /**
   * Get the base DNs of a backend configuration.
   *
   * @param backendCfgClient The backend configuration
   * @return A set of base DNs
   * @throws ExpressionException If some configuration expressions are not
   * correct.
   */
  public static SortedSet<Dn> getBaseDn(BackendCfgClient backendCfgClient) throws ExpressionException
  {
    // Starts empty so backend types without base DNs yield an empty set rather than null.
    SortedSet<ValueOrExpression<Dn>> allBaseDns = new TreeSet<>();
    if (backendCfgClient instanceof PluggableBackendCfgClient)
    {
      allBaseDns = ((PluggableBackendCfgClient) backendCfgClient).getBaseDn();
    }
    else if (backendCfgClient instanceof LdifBackendCfgClient)
    {
      allBaseDns = ((LdifBackendCfgClient) backendCfgClient).getBaseDn();
    }
    else if (backendCfgClient instanceof MemoryBackendCfgClient)
    {
      allBaseDns = ((MemoryBackendCfgClient) backendCfgClient).getBaseDn();
    }
    else if (backendCfgClient instanceof ProxyBackendCfgClient)
    {
      allBaseDns = ((ProxyBackendCfgClient) backendCfgClient).getBaseDn();
    }
    // Throws if any base DN is still an unresolved expression rather than a literal value.
    return Expressions.getValuesOrThrowIfExpression(allBaseDns);
  }

  /**
   * Get the base DNs of a backend configuration.
   *
   * @param backendCfg The backend configuration
   * @return A set of base DNs
   */
  public static Set<Dn> getBaseDn(BackendCfg backendCfg)
  {
    if (backendCfg instanceof PluggableBackendCfg)
    {
      return ((PluggableBackendCfg) backendCfg).getBaseDn();
    }
    else if (backendCfg instanceof LdifBackendCfg)
    {
      return ((LdifBackendCfg) backendCfg).getBaseDn();
    }
    else if (backendCfg instanceof MemoryBackendCfg)
    {
      return ((MemoryBackendCfg) backendCfg).getBaseDn();
    }
    else if (backendCfg instanceof ProxyBackendCfg)
    {
      return ((ProxyBackendCfg) backendCfg).getBaseDn();
    }
    // Any other backend type has no base DNs here; the returned set is immutable.
    return Collections.emptySet();
  }
}
