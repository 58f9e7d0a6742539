/*
 * Provides UK-centred time helpers: the current local time from a shared clock, a display format,
 * and conversions between Instant, Date and LocalDateTime read as London wall time.
 */
package uk.ac.calvozo.kotlinutils.datetimes

import java.time.Clock
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date

import uk.ac.calvozo.kotlinutils.helpers.JavaTime
import uk.ac.calvozo.util.core.DateTimeUtils

val ukTimeZone: ZoneId = ZoneId.of("Europe/London")

/**
 * Re-read on each access rather than cached, so localNow uses whatever CLOCK_IMPLEMENTATION holds
 * at call time.
 */
val defaultClock: Clock
        get() = DateTimeUtils.CLOCK_IMPLEMENTATION

fun localNow(): LocalDateTime {
        return LocalDateTime.now(defaultClock)
}

fun LocalDateTime.toPrettyString(): String {
        // Builds the formatter on each call, and day and month names follow the JVM default
        // locale.
        return this.format(DateTimeFormatter.ofPattern("EEE dd MMM yyyy, HH:mm"))
}


/**
 * When the clocks go back in autumn, two instants map to the same wall time.
 */
fun Instant.toUKDateTime(): LocalDateTime {
        return LocalDateTime.ofInstant(this, ukTimeZone)
}

fun LocalDateTime.asBasicUKDate(): Date {
	// The with block brings JavaTime's toInstant into scope, and the labelled this keeps the
	// receiver as the LocalDateTime.
	return Date.from(with(JavaTime) { this@asBasicUKDate.toInstant() })
}

fun Date.toUKDateTime(): LocalDateTime {
        return LocalDateTime.ofInstant(this.toInstant(), ukTimeZone)
}
