/*
 * Builds spans of time from numbers and measures the time between two values of the same kind,
 * given as a pair made with the infix and. Dates and times are first turned into local date-times
 * and then into instants using the clock zone's offset. Every chain ends in a subtraction of epoch
 * milliseconds in timeBetweenInstants. Each unit-specific function reads one field of the
 * resulting AmountOfTime, so all of them take the second value minus the first.
 */
package uk.ac.calvozo.kotlinutils.datetimes

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Pairs the two values in the order written, so a and b measures from a to b and is negative when
 * b is earlier.
 */
infix fun LocalDateTime.and(other: LocalDateTime): Pair<LocalDateTime, LocalDateTime> = this to other

infix fun LocalDate.and(other: LocalDate): Pair<LocalDate, LocalDate> = this to other

infix fun LocalTime.and(other: LocalTime): Pair<LocalTime, LocalTime> = this to other

infix fun Instant.and(other: Instant): Pair<Instant, Instant> = this to other

/**
 * Applies f to both elements and keeps their order, so each pair is converted in one step.
 */
private fun <T, O> Pair<out T, out T>.map(f: (T) -> O): Pair<O, O> = f(first) to f(second)

/**
 * toLong truncates toward zero, so 1.5.seconds becomes one second and 0.9.minutes becomes zero.
 */
val Number.millisecond get() = AmountOfTime(this.toLong())
val Number.milliseconds get() = millisecond
val Number.second get() = AmountOfTime.ofDuration(this.toLong(), UnitOfTime.Seconds)
val Number.seconds get() = second
val Number.minute get() = AmountOfTime.ofDuration(this.toLong(), UnitOfTime.Minutes)
val Number.minutes get() = minute
val Number.hour get() = AmountOfTime.ofDuration(this.toLong(), UnitOfTime.Hours)
val Number.hours get() = hour
val Number.day get() = AmountOfTime.ofDuration(this.toLong(), UnitOfTime.Days)
val Number.days get() = day
/**
 * A week is counted as seven days, so 2.weeks is built as 14 days.
 */
val Number.week get() = AmountOfTime.ofDuration(this.toLong() * 7, UnitOfTime.Days)
val Number.weeks get() = week

// time between

@JvmName("timeBetweenAmounts")
fun timeBetweenAmounts(amounts: Pair<AmountOfTime, AmountOfTime>): AmountOfTime =
    amounts.second - amounts.first

/**
 * Any part finer than a millisecond is dropped, and toEpochMilli throws ArithmeticException for an
 * instant too far from the epoch to fit in a long.
 */
@JvmName("timeBetweenInstants")
fun timeBetweenInstants(amounts: Pair<Instant, Instant>): AmountOfTime =
    AmountOfTime(amounts.second.toEpochMilli() - amounts.first.toEpochMilli())

/**
 * Each end takes the offset its own local date-time has in the clock's zone, so the two offsets
 * can differ across a change: in Europe/London, 29 Mar 2020 00:00 is +00:00 and 04:00 is +01:00,
 * giving 00:00Z and 03:00Z and a span of three hours, not four.
 */
@JvmName("timeBetweenDateTimes")
fun timeBetweenDateTimes(amounts: Pair<LocalDateTime, LocalDateTime>, clock: Clock = defaultClock): AmountOfTime =
    timeBetweenInstants(amounts.map { it.toInstant(clock.zone.rules.getOffset(it)) })

/**
 * Both dates are set to midnight and use the default clock, so a day on which that zone changes
 * offset measures 23 or 25 hours rather than 24.
 */
@JvmName("timeBetweenDates")
fun timeBetweenDates(amounts: Pair<LocalDate, LocalDate>): AmountOfTime =
    timeBetweenDateTimes(amounts.map { it at midnight })

// times are placed on a fixed date so that only the time of day differs
@JvmName("timeBetweenTimes")
fun timeBetweenTimes(amounts: Pair<LocalTime, LocalTime>): AmountOfTime =
    timeBetweenDateTimes(amounts.map { it on (1 jan 2020) })

// millis between

@JvmName("millisBetweenAmounts")
fun millisBetweenAmounts(pair: Pair<AmountOfTime, AmountOfTime>) = timeBetweenAmounts(pair).millis

@JvmName("millisBetweenInstants")
fun millisBetweenInstants(pair: Pair<Instant, Instant>) = timeBetweenInstants(pair).millis

@JvmName("millisBetweenDateTimes")
fun millisBetweenDateTimes(pair: Pair<LocalDateTime, LocalDateTime>) = timeBetweenDateTimes(pair).millis

@JvmName("millisBetweenDates")
fun millisBetweenDates(pair: Pair<LocalDate, LocalDate>) = timeBetweenDates(pair).millis

/**
 * Both times share one date, so nothing wraps past midnight: 23:00 and 01:00 give minus 22 hours,
 * or minus 79,200,000 milliseconds.
 */
@JvmName("millisBetweenTimes")
fun millisBetweenTimes(pair: Pair<LocalTime, LocalTime>) = timeBetweenTimes(pair).millis

// seconds between

@JvmName("secondsBetweenAmounts")
fun secondsBetweenAmounts(pair: Pair<AmountOfTime, AmountOfTime>) = timeBetweenAmounts(pair).inSeconds

@JvmName("secondsBetweenInstants")
fun secondsBetweenInstants(pair: Pair<Instant, Instant>) = timeBetweenInstants(pair).inSeconds

@JvmName("secondsBetweenDateTimes")
fun secondsBetweenDateTimes(pair: Pair<LocalDateTime, LocalDateTime>) = timeBetweenDateTimes(pair).inSeconds

@JvmName("secondsBetweenDates")
fun secondsBetweenDates(pair: Pair<LocalDate, LocalDate>) = timeBetweenDates(pair).inSeconds

@JvmName("secondsBetweenTimes")
fun secondsBetweenTimes(pair: Pair<LocalTime, LocalTime>) = timeBetweenTimes(pair).inSeconds

// minutes between

@JvmName("minutesBetweenAmounts")
fun minutesBetweenAmounts(pair: Pair<AmountOfTime, AmountOfTime>) = timeBetweenAmounts(pair).inMinutes

@JvmName("minutesBetweenInstants")
fun minutesBetweenInstants(pair: Pair<Instant, Instant>) = timeBetweenInstants(pair).inMinutes

@JvmName("minutesBetweenDateTimes")
fun minutesBetweenDateTimes(pair: Pair<LocalDateTime, LocalDateTime>) = timeBetweenDateTimes(pair).inMinutes

@JvmName("minutesBetweenDates")
fun minutesBetweenDates(pair: Pair<LocalDate, LocalDate>) = timeBetweenDates(pair).inMinutes

@JvmName("minutesBetweenTimes")
fun minutesBetweenTimes(pair: Pair<LocalTime, LocalTime>) = timeBetweenTimes(pair).inMinutes

// hours between

@JvmName("hoursBetweenAmounts")
fun hoursBetweenAmounts(pair: Pair<AmountOfTime, AmountOfTime>) = timeBetweenAmounts(pair).inHours

@JvmName("hoursBetweenInstants")
fun hoursBetweenInstants(pair: Pair<Instant, Instant>) = timeBetweenInstants(pair).inHours

@JvmName("hoursBetweenDateTimes")
fun hoursBetweenDateTimes(pair: Pair<LocalDateTime, LocalDateTime>) = timeBetweenDateTimes(pair).inHours

@JvmName("hoursBetweenDates")
fun hoursBetweenDates(pair: Pair<LocalDate, LocalDate>) = timeBetweenDates(pair).inHours

@JvmName("hoursBetweenTimes")
fun hoursBetweenTimes(pair: Pair<LocalTime, LocalTime>) = timeBetweenTimes(pair).inHours

// days between

@JvmName("daysBetweenAmounts")
fun daysBetweenAmounts(pair: Pair<AmountOfTime, AmountOfTime>) = timeBetweenAmounts(pair).inDays

@JvmName("daysBetweenInstants")
fun daysBetweenInstants(pair: Pair<Instant, Instant>) = timeBetweenInstants(pair).inDays

@JvmName("daysBetweenDateTimes")
fun daysBetweenDateTimes(pair: Pair<LocalDateTime, LocalDateTime>) = timeBetweenDateTimes(pair).inDays

@JvmName("daysBetweenDates")
fun daysBetweenDates(pair: Pair<LocalDate, LocalDate>) = timeBetweenDates(pair).inDays

/**
 * Both times fall on one date, so the span stays under one day in size.
 */
@JvmName("daysBetweenTimes")
fun daysBetweenTimes(pair: Pair<LocalTime, LocalTime>) = timeBetweenTimes(pair).inDays
