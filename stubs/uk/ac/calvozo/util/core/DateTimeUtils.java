// Stand-in for the maker's core DateTimeUtils, which no registry serves: only the settable clock
// that every "now" of the library reads.
package uk.ac.calvozo.util.core;

import java.time.Clock;

public final class DateTimeUtils {
    /** Starts as the system clock; replace it to move time, e.g. in tests. */
    public static Clock CLOCK_IMPLEMENTATION = Clock.systemDefaultZone();

    private DateTimeUtils() {
    }
}
