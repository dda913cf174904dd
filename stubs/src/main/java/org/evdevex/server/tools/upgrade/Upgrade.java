/*
 * Stand-in for the directory server's upgrade tool (org.evdevex.server.tools.upgrade), a part of the
 * host that is not in this project. An instance records the number of the last upgrade step its
 * data has been through; this build has no upgrade step.
 */
package org.evdevex.server.tools.upgrade;

/** The upgrade tool. */
public final class Upgrade {
    /** The number of upgrade steps that this build knows. */
    private static final int UPGRADE_STEPS = 0;

    private Upgrade() {
    }

    /** Returns the number of the last upgrade step of this build, which a new instance's data is at. */
    public static int upgradeVersionNumber() {
        return UPGRADE_STEPS;
    }
}
