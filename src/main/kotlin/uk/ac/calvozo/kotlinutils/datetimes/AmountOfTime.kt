/*
 * Wraps a span of milliseconds so that spans can be added, subtracted, paired, applied forwards or
 * backwards to a LocalDateTime, and read back as whole larger units.
 */
package uk.ac.calvozo.kotlinutils.datetimes

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

data class AmountOfTime(val millis: Long) {
    operator fun plus(t: AmountOfTime) = AmountOfTime(millis + t.millis)
    operator fun minus(t: AmountOfTime) = AmountOfTime(millis - t.millis)
    /**
     * Returns a Pair of both amounts, not their sum.
     */
    fun and(other: AmountOfTime) = this to other
    fun before(dateTime: LocalDateTime) = dateTime.minus(millis, ChronoUnit.MILLIS)
    fun after(dateTime: LocalDateTime) = dateTime.plus(millis, ChronoUnit.MILLIS)
    fun from(dateTime: LocalDateTime) = dateTime.plus(millis, ChronoUnit.MILLIS)

    val ago: LocalDateTime get() = before(now())

    companion object {
        // Scales by the unit's millisecond count, so 3 with a unit of 1000 millis gives 3000; Long
        // overflow wraps silently.
        fun ofDuration(amount: Long, unit: UnitOfTime) = AmountOfTime(amount * unit.millis)
    }

    /**
     * Integer division truncates toward zero and drops any remainder.
     */
    val inSeconds get() = millis / UnitOfTime.Seconds.millis
    val inMinutes get() = millis / UnitOfTime.Minutes.millis
    val inHours get() = millis / UnitOfTime.Hours.millis
    val inDays get() = millis / UnitOfTime.Days.millis
}
