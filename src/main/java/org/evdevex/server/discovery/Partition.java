package org.evdevex.server.discovery;

import com.braledex.opendj.discovery.GroupId;
import com.braledex.opendj.util.HostPort;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.braledex.util.Options;

/**
 * The servers that a service discovery mechanism found for a set of base DNs: primary servers,
 * secondary servers used when no primary server is available, and servers left out because they
 * do not serve all the base DNs.
 */
public final class Partition
{
  /** The partition of a mechanism that found nothing yet. */
  public static final Partition NULL_PARTITION =
      new Partition("", Collections.emptySet(), Collections.emptySet(), Collections.emptySet());

  private final String partitionId;
  private final Set<Server> primaryServers;
  private final Set<Server> secondaryServers;
  private final Set<Server> nonCompliantServers;

  public Partition(String partitionId, Collection<Server> primaryServers, Collection<Server> secondaryServers,
      Set<Server> nonCompliantServers)
  {
    this.partitionId = partitionId;
    this.primaryServers = Collections.unmodifiableSet(new LinkedHashSet<>(primaryServers));
    this.secondaryServers = Collections.unmodifiableSet(new LinkedHashSet<>(secondaryServers));
    this.nonCompliantServers = Collections.unmodifiableSet(new LinkedHashSet<>(nonCompliantServers));
  }

  public String getPartitionId()
  {
    return partitionId;
  }

  public Set<Server> getPrimaryServers()
  {
    return primaryServers;
  }

  public Set<Server> getSecondaryServers()
  {
    return secondaryServers;
  }

  public Set<Server> getNonCompliantServers()
  {
    return nonCompliantServers;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof Partition))
    {
      return false;
    }
    Partition other = (Partition) o;
    return partitionId.equals(other.partitionId) && primaryServers.equals(other.primaryServers)
        && secondaryServers.equals(other.secondaryServers) && nonCompliantServers.equals(other.nonCompliantServers);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(partitionId, primaryServers, secondaryServers, nonCompliantServers);
  }

  @Override
  public String toString()
  {
    return partitionId + "(primary=" + primaryServers + ", secondary=" + secondaryServers + ")";
  }

  /**
   * A server found: its LDAP endpoints, the options to connect to them and the endpoint to use.
   * Servers with the same endpoints are equal.
   */
  public static final class Server
  {
    private final Set<HostPort> ldapEndpoints;
    private final Options options;
    private volatile HostPort endpointToUse;
    private volatile GroupId groupId;

    public Server(Collection<HostPort> ldapEndpoints, Options options)
    {
      this.ldapEndpoints = Collections.unmodifiableSet(new LinkedHashSet<>(ldapEndpoints));
      this.options = options;
      this.endpointToUse = ldapEndpoints.iterator().next();
    }

    public Server(Server server)
    {
      this(server.ldapEndpoints, server.options);
      this.endpointToUse = server.endpointToUse;
      this.groupId = server.groupId;
    }

    public Set<HostPort> getLdapEndpoints()
    {
      return ldapEndpoints;
    }

    /** Returns the endpoint that could be reached last, the first endpoint before any was tried. */
    public HostPort getLdapEndpointToUse()
    {
      return endpointToUse;
    }

    void setEndpointToUse(HostPort endpoint)
    {
      this.endpointToUse = endpoint;
    }

    public Options getOptions()
    {
      return options;
    }

    /** Returns the group id of all the base DNs of the server, null when it has none of its own. */
    GroupId getGroupId()
    {
      return groupId;
    }

    void setGroupId(GroupId groupId)
    {
      this.groupId = groupId;
    }

    @Override
    public boolean equals(Object o)
    {
      return o instanceof Server && ldapEndpoints.equals(((Server) o).ldapEndpoints);
    }

    @Override
    public int hashCode()
    {
      return ldapEndpoints.hashCode();
    }

    @Override
    public String toString()
    {
      return ldapEndpoints.toString();
    }
  }
}
