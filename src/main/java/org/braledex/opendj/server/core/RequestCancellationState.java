package org.braledex.opendj.server.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.CancelledResultException;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;

/**
 * Whether a request was asked to stop: a cancel or abandon sets the reason, the request checks it
 * as it runs, and a request past the point of no return refuses to be cancelled.
 */
public final class RequestCancellationState
{
  private final boolean cancellable;
  private final List<Consumer<LocalizableMessage>> handlers = new ArrayList<>();
  private LocalizableMessage cancelReason;
  private LocalizableMessage cannotCancelReason;

  /** A state; a request that is not cancellable refuses every cancel. */
  public RequestCancellationState(boolean cancellable)
  {
    this.cancellable = cancellable;
  }

  /** Adds a handler that a cancel calls with its reason. */
  public synchronized void addCancelRequestHandler(Consumer<LocalizableMessage> handler)
  {
    handlers.add(handler);
  }

  /**
   * Asks the request to stop.
   *
   * @return whether the request can still be cancelled
   */
  public boolean cancel(LocalizableMessage reason)
  {
    final List<Consumer<LocalizableMessage>> toCall;
    synchronized (this)
    {
      if (!cancellable || cannotCancelReason != null)
      {
        return false;
      }
      cancelReason = reason;
      toCall = new ArrayList<>(handlers);
    }
    toCall.forEach(h -> h.accept(reason));
    return true;
  }

  /**
   * Fails if the request was cancelled.
   *
   * @param signalTooLate whether from now on the request can no longer be cancelled
   * @throws CancelledResultException if the request was cancelled
   */
  public synchronized void checkIfCancelled(boolean signalTooLate) throws CancelledResultException
  {
    if (cancelReason != null)
    {
      throw (CancelledResultException) LdapException.newLdapException(ResultCode.CANCELLED, cancelReason);
    }
    if (signalTooLate)
    {
      cannotCancelReason = LocalizableMessage.raw("too late");
    }
  }

  /** Marks the request as one that can no longer be cancelled, for the reason. */
  public synchronized void cannotCancel(LocalizableMessage reason)
  {
    cannotCancelReason = reason;
  }
}
