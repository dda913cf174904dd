/*
 * Registers a requests counter through a MeterRegistryHolder over a simple registry and checks
 * that its LDAP meter map then holds exactly one name, ds-mon-requests.
 */
package org.evdevex.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.braledex.monitoring.api.instrument.Counter;
import org.braledex.monitoring.api.instrument.SimpleMeterRegistry;
import org.junit.jupiter.api.Test;

class MeterRegistryHolderTest {
  @Test
  void aCounterWithoutTheTotalSuffixIsSurfacedUnderTheAttributeOfItsSchemaName() {
    MeterRegistryHolder holder = new MeterRegistryHolder("backend", new SimpleMeterRegistry());
    Counter.builder("requests").register(holder);
    assertEquals(List.of("ds-mon-requests"), List.copyOf(holder.getLdapMeters().keySet()));
  }
}
