package org.evdevex.server.api;

import org.braledex.i18n.LocalizableMessage;
import org.evdevex.server.types.AuthenticationInfo;
import org.evdevex.server.types.Privilege;

/** A client connection: the handler that accepted it and who the client is authenticated as. */
public abstract class ClientConnection
{
  private volatile AuthenticationInfo authenticationInfo = AuthenticationInfo.anonymous();

  /** Returns the connection handler that accepted this connection. */
  public abstract ConnectionHandler getConnectionHandler();

  public AuthenticationInfo getAuthenticationInfo()
  {
    return authenticationInfo;
  }

  public void setAuthenticationInfo(AuthenticationInfo authenticationInfo)
  {
    this.authenticationInfo = authenticationInfo;
  }

  /**
   * Returns whether the client holds the privilege.
   *
   * @param operation the operation that needs it, or null
   */
  public boolean hasPrivilege(Privilege privilege, Object operation)
  {
    return authenticationInfo.hasPrivilege(privilege);
  }

  /** Returns whether the client must change its password before anything else; no policy here requires it. */
  public boolean mustChangePassword()
  {
    return false;
  }

  /**
   * Cancels the client's requests in progress but the one of the message id. The host handles the
   * requests of a connection one after the other, so no other one is in progress.
   */
  public void cancelAllRequestsExcept(int messageId, LocalizableMessage reason)
  {
  }
}
