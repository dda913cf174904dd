package org.evdevex.server.discovery;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.server.config.server.ServiceDiscoveryMechanismCfg;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.loggers.ServerLoggers;

/**
 * A mechanism that looks for servers again and again, on the server's cron executor, from the
 * registration of its first listener on. After each search that found a change, the listeners are
 * told; the next search waits for the discovery interval that the configuration holds then.
 *
 * @param <C> the configuration of the mechanism
 */
public abstract class PeriodicServiceDiscoveryMechanism<C extends ServiceDiscoveryMechanismCfg>
    implements ServiceDiscoveryMechanism<C>
{
  /** The current configuration, set by initializeMechanism. */
  volatile C config;
  ServerContext serverContext;
  private final Set<ServiceDiscoveryChangeListener> listeners = new CopyOnWriteArraySet<>();
  private ScheduledFuture<?> nextSearch;
  private boolean searchedOnce;

  /** Returns the search for servers, which returns whether it found a change. */
  abstract Callable<Boolean> getScheduledTask();

  abstract long getDiscoveryIntervalSeconds();

  /** Releases what the mechanism holds, once the searches have stopped. */
  abstract void postFinalizeMechanism();

  @Override
  public String getName()
  {
    return config.name();
  }

  @Override
  public synchronized void registerChangeListener(ServiceDiscoveryChangeListener listener)
  {
    listeners.add(listener);
    if (nextSearch == null)
    {
      schedule(0);
    }
    else if (searchedOnce)
    {
      listener.partitionsChanged(this);
    }
  }

  @Override
  public void deregisterChangeListener(ServiceDiscoveryChangeListener listener)
  {
    listeners.remove(listener);
  }

  @Override
  public synchronized void finalizeMechanism()
  {
    if (nextSearch != null)
    {
      nextSearch.cancel(false);
    }
    nextSearch = null;
    listeners.clear();
    postFinalizeMechanism();
  }

  /** Tells the listeners that the options of the connections to the servers have changed. */
  void fireConnectionOptionsChanged()
  {
    for (ServiceDiscoveryChangeListener listener : listeners)
    {
      listener.connectionOptionsChanged(this);
    }
  }

  private synchronized void schedule(long delaySeconds)
  {
    nextSearch = serverContext.getCronExecutorService().schedule(this::search, delaySeconds, TimeUnit.SECONDS);
  }

  private void search()
  {
    try
    {
      boolean changed = getScheduledTask().call();
      synchronized (this)
      {
        searchedOnce = true;
      }
      if (changed)
      {
        for (ServiceDiscoveryChangeListener listener : listeners)
        {
          listener.partitionsChanged(this);
        }
      }
    }
    catch (Exception e)
    {
      ServerLoggers.SERVICE_DISCOVERY.warn(LocalizableMessage.raw("Service discovery %s failed: %s", getName(), e));
    }
    synchronized (this)
    {
      if (nextSearch != null)
      {
        schedule(getDiscoveryIntervalSeconds());
      }
    }
  }
}
