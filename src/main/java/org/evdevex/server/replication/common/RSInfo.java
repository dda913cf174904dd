package org.evdevex.server.replication.common;

import com.braledex.opendj.discovery.GroupId;
import com.braledex.opendj.util.HostPort;

import java.io.Serializable;
import java.util.Set;

import org.evdevex.server.types.ProcessId;

/** What a topology message tells of a replication server. */
public record RSInfo(ReplicationServerId replicationServerId, HostPort changelogEndpoint, GenerationId generationId,
    GroupId groupId, ProcessId processId, int weight, Set<HostPort> adminEndpoints) implements Serializable
{
}
