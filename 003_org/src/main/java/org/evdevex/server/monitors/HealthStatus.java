/*
 * Holds two lists of error messages, one for liveness and one for health, and derives the alive
 * and healthy flags from whether they are empty. Factory methods build the single-failure cases
 * and reject empty error lists. combine merges two statuses by concatenating each list, so
 * statuses from several sources can be folded into one, starting from the shared error-free
 * instance.
 */
package org.evdevex.server.monitors;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * Represents the health status of the server.
 *
 * <p>The server is alive when there are no alive errors. The server is healthy when it is alive and there are
 * no healthy errors.
 */
public final class HealthStatus {

  /**
   * Shared error-free instance with empty lists. It is returned by every aliveAndHealthy call and
   * is a neutral starting value for combine, since concatenating its empty lists adds nothing.
   */
  private static final HealthStatus ALIVE_AND_HEALTHY_SINGLETON =
      new HealthStatus(Collections.emptyList(), Collections.emptyList());

  private final List<LocalizableMessage> aliveErrors;
  private final List<LocalizableMessage> healthyErrors;

  public static HealthStatus aliveAndHealthy() {
    return ALIVE_AND_HEALTHY_SINGLETON;
  }

  public static HealthStatus notAlive(LocalizableMessage error) {
    return notAlive(Collections.singletonList(error));
  }

  public static HealthStatus notHealthy(LocalizableMessage error) {
    return notHealthy(Collections.singletonList(error));
  }

  public static HealthStatus notAlive(List<LocalizableMessage> errors) {
    // An empty list would give a status that reports alive, which contradicts the factory's
    // purpose, so it is rejected.
    if (errors.isEmpty()) {
      throw new IllegalArgumentException("A NOT_ALIVE status is expected to have at least one error message");
    }
    return new HealthStatus(errors, Collections.emptyList());
  }

  public static HealthStatus notHealthy(List<LocalizableMessage> errors) {
    if (errors.isEmpty()) {
      throw new IllegalArgumentException("A NOT_HEALTHY status is expected to have at least one error message");
    }
    return new HealthStatus(Collections.emptyList(), errors);
  }

  /** Combines two health status into one. */
  public static HealthStatus combine(HealthStatus healthStatus1, HealthStatus healthStatus2) {
    // Builds new lists rather than reusing either input's lists. Example: combining notAlive(a)
    // with notHealthy(b) gives alive errors [a] and healthy errors [b], so both isAlive and
    // isHealthy return false.
    return new HealthStatus(
        Stream.concat(healthStatus1.aliveErrors.stream(), healthStatus2.aliveErrors.stream())
            .collect(Collectors.toList()),
        Stream.concat(healthStatus1.healthyErrors.stream(), healthStatus2.healthyErrors.stream())
            .collect(Collectors.toList()));
  }

  @VisibleForTesting
  HealthStatus(List<LocalizableMessage> aliveErrors, List<LocalizableMessage> healthyErrors) {
    this.aliveErrors = aliveErrors;
    this.healthyErrors = healthyErrors;
  }

  public boolean isAlive() {
    return aliveErrors.isEmpty();
  }

  public boolean isHealthy() {
    return healthyErrors.isEmpty() && aliveErrors.isEmpty();
  }

  public List<LocalizableMessage> getAliveErrors() {
    return aliveErrors;
  }

  public List<LocalizableMessage> getHealthyErrors() {
    return healthyErrors;
  }
}
