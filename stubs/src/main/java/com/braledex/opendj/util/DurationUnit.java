/*
 * Stand-in for the maker's utility library (com.braledex.opendj.util), which cannot be had: the
 * units of durations written as text, such as "12h" or "30 s".
 */
package com.braledex.opendj.util;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;

/** A unit of a duration; its text form is its short name, which {@link #parseDuration} reads back. */
public enum DurationUnit {
    MILLISECONDS("ms", Duration.ofMillis(1)),
    SECONDS("s", Duration.ofSeconds(1)),
    MINUTES("m", Duration.ofMinutes(1)),
    HOURS("h", Duration.ofHours(1)),
    DAYS("d", Duration.ofDays(1)),
    WEEKS("w", Duration.ofDays(7));

    private static final Pattern DURATION = Pattern.compile("\\s*(\\d+)\\s*([a-zA-Z]+)\\s*");
    private final String shortName;
    private final Duration duration;

    DurationUnit(String shortName, Duration duration) {
        this.shortName = shortName;
        this.duration = duration;
    }

    /**
     * Parses a number followed by a unit's short name, such as "12h".
     *
     * @throws LocalizedIllegalArgumentException if the text is not such a duration
     */
    public static Duration parseDuration(String text) {
        Matcher matcher = DURATION.matcher(text);
        if (matcher.matches()) {
            String unit = matcher.group(2).toLowerCase(Locale.ROOT);
            for (DurationUnit u : values()) {
                if (u.shortName.equals(unit)) {
                    return u.duration.multipliedBy(Long.parseLong(matcher.group(1)));
                }
            }
        }
        throw new LocalizedIllegalArgumentException(LocalizableMessage.raw(
                "'%s' is not a duration: write a number followed by one of ms, s, m, h, d or w", text));
    }

    /** Writes the duration in the largest unit that divides it, such as "3d"; {@link #parseDuration} reads it back. */
    public static String toString(Duration duration) {
        for (int i = values().length - 1; i > 0; i--) {
            DurationUnit unit = values()[i];
            if (duration.toMillis() % unit.duration.toMillis() == 0) {
                return duration.toMillis() / unit.duration.toMillis() + unit.shortName;
            }
        }
        return duration.toMillis() + MILLISECONDS.shortName;
    }

    @Override
    public String toString() {
        return shortName;
    }
}
