/*
 * Builds CSNs from a time, a sequence number and a replica id, then checks that their text form
 * reads back and how ServerState.update orders them.
 */
package org.evdevex.server.replication.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The text form of CSNs, which the changelog and reset-change-number exchange, and their order in a server state. */
class CSNTest {
    private static final ReplicaId REPLICA = ReplicaId.fromReplicaName("ds1");

    @Test
    void theTextFormReadsBackAndOnlyCsnsAreValid() {
        CSN csn = new CSN(1_700_000_000_123L, 7, REPLICA);
        // The sequence number 7 appears as 00000007, and the replica name ds1 ends the string.
        assertEquals("0000018bcfe5687b00000007ds1", csn.toString());
        assertEquals(csn, CSN.valueOf(csn.toString()));
        assertTrue(CSN.isValid(csn.toString()));
        // Dropping the replica name makes the text invalid, and so does text that is not hex.
        assertFalse(CSN.isValid("0000018bcfe5687b00000007"));
        assertFalse(CSN.isValid("not a csn at all, not hex"));
    }

    @Test
    void aServerStateKeepsTheNewestChangeOfEachReplica() {
        ServerState state = new ServerState();
        CSN newer = new CSN(2000, 0, REPLICA);
        assertTrue(state.update(newer));
        // An older time loses even with a higher sequence number. At the same time of 2000,
        // sequence 1 beats sequence 0.
        assertFalse(state.update(new CSN(1000, 5, REPLICA)));
        assertTrue(state.update(new CSN(2000, 1, REPLICA)));
        assertEquals(new CSN(2000, 1, REPLICA), state.getCSN(REPLICA));
    }
}
