package org.evdevex.server.monitors;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.i18n.LocalizableMessage;

/**
 * Value type representing the health status of the server. The aliveness of the
 * server is represented by a list of {@link LocalizableMessage}.
 */
public record HealthStatus(List<LocalizableMessage> aliveErrors,
                           List<LocalizableMessage> healthyErrors) {
    /**
     * Shared by every call to aliveAndHealthy. Both lists are empty and immutable, so the instance
     * cannot be changed through its accessors.
     */
    private static final HealthStatus ALIVE_AND_HEALTHY_SINGLETON =
            new HealthStatus(List.of(), List.of());

    /**
     * Gets the singleton ALIVE_AND_HEALTHY status instance.
     *
     * @return The ALIVE_AND_HEALTHY status instance.
     */
    public static HealthStatus aliveAndHealthy() {
        return ALIVE_AND_HEALTHY_SINGLETON;
    }

    /**
     * Gets a NOT_ALIVE health status based on a single error {@link LocalizableMessage}
     * telling which operation the server is not ready to perform.
     *
     * @param error The explanation message.
     * @return A new NOT_ALIVE health status
     */
    public static HealthStatus notAlive(final LocalizableMessage error) {
        // List.of rejects a null element with a NullPointerException, so the single message must
        // be non-null.
        return notAlive(List.of(error));
    }

    /**
     * Gets a NOT_HEALTHY health status based on a single error {@link LocalizableMessage}
     * telling which operation the server is not ready to perform.
     *
     * @param error The explanation message.
     * @return A new NOT_HEALTHY health status
     */
    public static HealthStatus notHealthy(final LocalizableMessage error) {
        return notHealthy(List.of(error));
    }

    /**
     * Gets a NOT_ALIVE health status based on a list of one or more
     * {@link LocalizableMessage}.
     *
     * @param errors The explanation message, most relevant first.
     * @return A new NOT_ALIVE health status
     */
    public static HealthStatus notAlive(final List<LocalizableMessage> errors) {
        // An empty list would make isAlive return true, which would contradict a NOT_ALIVE status,
        // so it is rejected.
        if (errors.isEmpty()) {
            throw new IllegalArgumentException("A NOT_ALIVE status is expected to have " +
                    "at least one error message");
        }
        return new HealthStatus(errors, List.of());
    }

    /**
     * Gets a NOT_HEALTHY health status based on a list of one or more
     * {@link LocalizableMessage}.
     *
     * @param errors The explanation message, most relevant first.
     * @return A new NOT_HEALTHY health status
     */
    public static HealthStatus notHealthy(final List<LocalizableMessage> errors) {
        if (errors.isEmpty()) {
            throw new IllegalArgumentException("A NOT_HEALTHY status is expected to have" +
                    " at least one error message");
        }
        // A NOT_HEALTHY status keeps aliveErrors empty. As a result, isAlive stays true while
        // isHealthy is false.
        return new HealthStatus(List.of(), errors);
    }

    /**
     * Combines two existing health status instances.
     *
     * @param healthStatus1 The first instance to combine.
     * @param healthStatus2 The second instance to combine.
     * @return The instance resulting of the combination of {@code healthStatus1} and
     * {@code healthStatus2}. Alive, healthy errors are preserved in the same order they
     * are in each of the combined instance.
     */
    public static HealthStatus combine(final HealthStatus healthStatus1, final HealthStatus healthStatus2) {
        // Errors of healthStatus1 come first, then those of healthStatus2. For example, alive
        // errors [a] and [b, c] give [a, b, c]. The result is always a new instance, even when
        // both inputs are aliveAndHealthy.
        return new HealthStatus(
                Stream.concat(healthStatus1.aliveErrors.stream(), healthStatus2.aliveErrors.stream())
                        .collect(Collectors.toList()),
                Stream.concat(healthStatus1.healthyErrors.stream(), healthStatus2.healthyErrors.stream())
                        .collect(Collectors.toList()));
    }

    /**
     * Indicates if the server is currently in a state that allows it to
     * fulfill all its functions: no hardware, platform, hardware resource or
     * sub-system level issues that could affect its service level is detected and
     * dependencies are all met.
     *
     * @return true if the server is currently alive.
     */
    public boolean isAlive() {
        return aliveErrors.isEmpty();
    }

    /**
     * Indicates if the server is currently in a state that allows it to
     * fulfill its functions without violating predefined SLOs and SLAs.
     *
     * @return true if the server is currently healthy.
     */
    public boolean isHealthy() {
        // Any alive error also makes the status unhealthy, so a NOT_ALIVE status is never healthy.
        return healthyErrors.isEmpty() && aliveErrors.isEmpty();
    }
}
