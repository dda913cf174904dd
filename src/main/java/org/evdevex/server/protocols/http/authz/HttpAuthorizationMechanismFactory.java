package org.evdevex.server.protocols.http.authz;

import java.util.Objects;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.server.config.meta.HttpAuthorizationMechanismCfgDefn;
import org.braledex.opendj.server.config.server.HttpAuthorizationMechanismCfg;
import org.evdevex.messages.ServerMessages;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.types.InitializationException;

/** Creates the versions of the HTTP Authorization mechanisms matching configuration. */
public final class HttpAuthorizationMechanismFactory
{
  private final ServerContext serverContext;

  public HttpAuthorizationMechanismFactory(final ServerContext serverContext)
  {
    this.serverContext = Objects.requireNonNull(serverContext, "serverContext cannot be null");
  }

  /**
   * Creates the new instance of the HTTP Authorization mechanism based on the configuration.
   *
   * @param config HTTP Authorization mechanism configuration
   * @return HTTP Authorization mechanism created based on the configuration
   * @throws InitializationException If there was an error initializing the handler
   *              using configuration properties.
   */
  public HttpAuthorizationMechanism newInstance(final HttpAuthorizationMechanismCfg config) throws InitializationException
  {
    final String className = config.getJavaClass();
    try
    {
      // The configured class must extend HttpAuthorizationMechanism and declare a constructor
      // taking exactly the configuration interface and ServerContext. A missing constructor fails
      // here.
      return HttpAuthorizationMechanismCfgDefn.getInstance().getJavaClassPropertyDefinition()
          .loadClass(className, HttpAuthorizationMechanism.class)
          .getDeclaredConstructor(config.configurationClass(), ServerContext.class)
          .newInstance(config, serverContext);
    }
    catch (final Exception e)
    {
      // Every failure, including an exception thrown by the constructor itself, is rethrown as an
      // InitializationException naming the class and the configuration DN.
      final LocalizableMessage message = ServerMessages.ERR_CONFIG_HTTPENDPOINT_INITIALIZATION_FAILED.get(
          className, config.dn(), e);
      throw new InitializationException(message, e);
    }
  }
}
