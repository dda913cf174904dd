/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be
 * had: the units a size in bytes is shown in.
 */
package org.braledex.opendj.config;

/** Units of size, in powers of 1024. */
public enum SizeUnit {
    BYTES(1L, "B"),
    KIBI_BYTES(1L << 10, "KiB"),
    MEBI_BYTES(1L << 20, "MiB"),
    GIBI_BYTES(1L << 30, "GiB"),
    TEBI_BYTES(1L << 40, "TiB");

    private final long size;
    private final String shortName;

    SizeUnit(long size, String shortName) {
        this.size = size;
        this.shortName = shortName;
    }

    /** Returns the largest unit of which the given number of bytes makes at least one. */
    public static SizeUnit getBestFitUnit(long bytes) {
        SizeUnit best = BYTES;
        for (SizeUnit unit : values()) {
            if (Math.abs(bytes) >= unit.size) {
                best = unit;
            }
        }
        return best;
    }

    /** Returns the given number of bytes in this unit. */
    public double fromBytes(long bytes) {
        return (double) bytes / size;
    }

    /** Returns the abbreviation of this unit, for example "MiB". */
    public String getShortName() {
        return shortName;
    }
}
