package org.evdevex.server.replication.common;

import com.braledex.opendj.discovery.GroupId;
import com.braledex.opendj.util.HostPort;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.braledex.opendj.ldap.ConnectionSecurity;
import org.evdevex.server.types.ProcessId;

/** What a topology message tells of a replica (a directory server) and the replication server it is connected to. */
public record DSInfo(ReplicaId replicaId, HostPort adminEndpoint, ReplicationServerId replicationServerId,
    GenerationId generationId, ServerStatus status, GroupId groupId, ProcessId processId, Set<String> refUrls,
    Set<String> eclIncludes, Set<String> eclIncludesForDeletes, short protocolVersion, Set<HostPort> adminEndpoints,
    Map<ConnectionSecurity, Set<HostPort>> ldapEndpoints) implements Serializable
{
  /** Returns the same information for a replica connected to the given replication server. */
  public DSInfo cloneWithReplicationServerId(final ReplicationServerId rsId)
  {
    return new DSInfo(replicaId, adminEndpoint, rsId, generationId, status, groupId, processId, refUrls, eclIncludes,
        eclIncludesForDeletes, protocolVersion, adminEndpoints, ldapEndpoints);
  }
}
