package org.evdevex.server.monitors;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A utility to track the health of the server and to aggregate the health status of other components. */
public interface HealthChecker extends HealthStatusProvider {

  /** Creates a default implementation of a {@code HealthChecker}. */
  static HealthChecker newHealthChecker() {
    return new HealthCheckerImpl();
  }

  /** Registers a health status provider to be checked for each health operation */
  void register(HealthStatusProvider healthStatusProvider);

  /** De-registers a health status provider not to be checked anymore for each health operation */
  void deregister(HealthStatusProvider healthStatusProvider);

  final class HealthCheckerImpl implements HealthChecker {
    /**
     * A concurrent key set lets providers register and deregister while getHealthStatus is
     * streaming it. An equal provider registered twice is held once.
     */
    private final Set<HealthStatusProvider> healthStatusProviders = ConcurrentHashMap.newKeySet();

    @Override
    public void register(HealthStatusProvider healthStatusProvider) {
      healthStatusProviders.add(healthStatusProvider);
    }

    @Override
    public void deregister(HealthStatusProvider healthStatusProvider) {
      healthStatusProviders.remove(healthStatusProvider);
    }

    @Override
    public HealthStatus getHealthStatus() {
      // With no providers the reduce returns the alive-and-healthy identity. Otherwise all errors
      // are concatenated, so one failing provider marks the whole server not alive or not healthy.
      return healthStatusProviders.stream()
          .map(HealthStatusProvider::getHealthStatus)
          .reduce(HealthStatus.aliveAndHealthy(), HealthStatus::combine);
    }
  }
}
