/*
 * Builds java.time dates and times from readable expressions: clock-relative helpers such as
 * today, yesterday and the days of the current Monday-start week, hour and minute shorthands on
 * Int, and infix day-month-year builders such as 5 jan 2024. Each clock-dependent function takes a
 * Clock that defaults to defaultClock, so a caller can pass a fixed clock instead. The month
 * builders all go through dateOrError, which checks the day against the month's length before
 * LocalDate.of is called. The time values combine with dates through on and at to give a
 * LocalDateTime.
 */
package uk.ac.calvozo.kotlinutils.datetimes

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

val defaultZoneId: ZoneId = defaultClock.zone


fun now(clock: Clock = defaultClock): LocalDateTime = LocalDateTime.now(clock)

fun today(clock: Clock = defaultClock): LocalDate = LocalDate.now(clock)


val midnight: LocalTime = LocalTime.MIDNIGHT

val startOfDay = midnight
/**
 * Taking one second off midnight wraps back to 23:59:59, so this time has no fraction of a second.
 */
val endOfDay: LocalTime = LocalTime.MIDNIGHT.minusSeconds(1L)

fun thisTime(clock: Clock = defaultClock): LocalTime = LocalTime.now(clock)

fun yesterday(clock: Clock = defaultClock): LocalDate = today(clock).minusDays(1L)

fun tomorrow(clock: Clock = defaultClock): LocalDate = today(clock).plusDays(1L)

fun thisMonday(clock: Clock = defaultClock): LocalDate {
    val td = today(clock)
    // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so on a Thursday (4) three days are
    // taken off, on a Monday none are, and on a Sunday the Monday six days earlier is returned.
    return td.minusDays(td.dayOfWeek.value - 1L)
}
fun thisTuesday(clock: Clock = defaultClock): LocalDate = thisMonday(clock).plusDays(1L)
fun thisWednesday(clock: Clock = defaultClock): LocalDate = thisMonday(clock).plusDays(2L)
fun thisThursday(clock: Clock = defaultClock): LocalDate = thisMonday(clock).plusDays(3L)
fun thisFriday(clock: Clock = defaultClock): LocalDate = thisMonday(clock).plusDays(4L)
fun thisSaturday(clock: Clock = defaultClock): LocalDate = thisMonday(clock).plusDays(5L)
fun thisSunday(clock: Clock = defaultClock): LocalDate = thisMonday(clock).plusDays(6L)

fun firstDayThisMonth(clock: Clock = defaultClock): LocalDate = today(clock).withDayOfMonth(1)
fun lastDayThisMonth(clock: Clock = defaultClock): LocalDate {
    val td = today(clock)
    // Month.length takes the leap flag, so February gives 29 in a leap year and 28 otherwise.
    return td.withDayOfMonth(td.month.length(td.isLeapYear))
}
/**
 * February (2) has no entry because its length depends on the year, so feb passes the length to
 * dateOrError itself.
 */
private val daysInMonthByNumber = mapOf(1 to 31, 3 to 31, 4 to 30, 5 to 31, 6 to 30, 7 to 31, 8 to 31, 9 to 30, 10 to 31, 11 to 30, 12 to 31)

fun LocalDateTime.date(): LocalDate = toLocalDate()

fun LocalDateTime.time(): LocalTime = toLocalTime()

fun Instant.asDateTime(zone: ZoneId = defaultZoneId) = LocalDateTime.ofInstant(this, zone)

fun LocalDateTime.absoluteValue(zone: ZoneId = defaultZoneId): Long {
    // The offset is the one the zone has at this date-time. The result is in epoch milliseconds.
    return this.toInstant(zone.rules.getOffset(this)).toEpochMilli()
}

/**
 * LocalTime.of throws a DateTimeException for an hour outside 0 to 23, and the same holds for the
 * other hour builders below.
 */
val Int.oclock get() = LocalTime.of(this, 0)

val Int.fifteen get() = LocalTime.of(this, 15)

val Int.thirty get() = LocalTime.of(this, 30)

val Int.fortyFive get() = LocalTime.of(this, 45)

fun fivePast(hour: Int) = LocalTime.of(hour, 5)

fun tenPast(hour: Int) = LocalTime.of(hour, 10)

fun quarterPast(hour: Int) = LocalTime.of(hour, 15)

fun twentyPast(hour: Int) = LocalTime.of(hour, 20)

fun twentyFivePast(hour: Int) = LocalTime.of(hour, 25)

fun halfPast(hour: Int) = LocalTime.of(hour, 30)

/**
 * The minutes count down to the given hour, so the previous hour is used: twentyFiveTo(3) is
 * 02:35, and an hour of 0 becomes -1 and throws.
 */
fun twentyFiveTo(hour: Int) = LocalTime.of(hour - 1, 35)

fun twentyTo(hour: Int) = LocalTime.of(hour - 1, 40)

fun quarterTo(hour: Int) = LocalTime.of(hour - 1, 45)

fun tenTo(hour: Int) = LocalTime.of(hour - 1, 50)

fun fiveTo(hour: Int) = LocalTime.of(hour - 1, 55)

/**
 * Operations that work on LocalDate objects or primitive integers representing year or date
 */
infix fun LocalTime.on(date: LocalDate): LocalDateTime {
    return LocalDateTime.of(date, this)
}

infix fun LocalDate.at(time: LocalTime): LocalDateTime {
    return LocalDateTime.of(this, time)
}

/**
 * The call is qualified with its package because an unqualified today(clock) here would resolve to
 * this LocalTime extension itself, and the same holds for yesterday and tomorrow below.
 */
fun LocalTime.today(clock: Clock = defaultClock): LocalDateTime = on(uk.ac.calvozo.kotlinutils.datetimes.today(clock))

fun LocalTime.yesterday(clock: Clock = defaultClock): LocalDateTime = on(uk.ac.calvozo.kotlinutils.datetimes.yesterday(clock))

fun LocalTime.tomorrow(clock: Clock = defaultClock): LocalDateTime = on(uk.ac.calvozo.kotlinutils.datetimes.tomorrow(clock))

infix fun Int.jan(year: Int): LocalDate = dateOrError(this, 1, year, "January")

infix fun Int.feb(year: Int): LocalDate {
    // Only the leap status of the year matters here, and it decides whether day 29 is allowed.
    val first = LocalDate.of(year, 1, 1)
    return when {
        // In a leap year the message includes the year, so 30 feb 2024 fails with "February 2024
        // only has 29 days...".
        first.isLeapYear -> dateOrError(this, 2, year, "February $year", 29)
        else -> dateOrError(this, 2, year, "February", 28)
    }
}

infix fun Int.mar(year: Int): LocalDate = dateOrError(this, 3, year, "March")

infix fun Int.apr(year: Int): LocalDate = dateOrError(this, 4, year, "April")

infix fun Int.may(year: Int): LocalDate = dateOrError(this, 5, year, "May")

infix fun Int.jun(year: Int): LocalDate = dateOrError(this, 6, year, "June")

infix fun Int.jul(year: Int): LocalDate = dateOrError(this, 7, year, "July")

infix fun Int.aug(year: Int): LocalDate = dateOrError(this, 8, year, "August")

infix fun Int.sep(year: Int): LocalDate = dateOrError(this, 9, year, "September")

infix fun Int.oct(year: Int): LocalDate = dateOrError(this, 10, year, "October")

infix fun Int.nov(year: Int): LocalDate = dateOrError(this, 11, year, "November")

infix fun Int.dec(year: Int): LocalDate = dateOrError(this, 12, year, "December")

private fun dateOrError(date: Int, month: Int, year: Int, monthName: String, daysInMonth: Int = 0): LocalDate {
    // a daysInMonth of 0 means the month's fixed length is looked up
    val dayLimit = if (daysInMonth == 0) daysInMonthByNumber[month]!! else daysInMonth

    // The day is checked before LocalDate.of is called, so 31 apr 2024 fails with "April only has
    // 30 days" rather than a DateTimeException, while an out-of-range year is still left to
    // LocalDate.of.
    if (date <= 0) {
        // days of zero or less are not valid
        throw IllegalArgumentException("Dates of 0 or below are invalid")
    } else if (date > dayLimit) {
        throw IllegalArgumentException("$monthName only has $dayLimit days. Date number requested was $date")
    } else return LocalDate.of(year, month, date)
}

val Int.am : LocalTime get() {
    if (this in 1..12) return when(this) {
        // 12.am is midnight (00:00), and 1 to 11 keep the same hour.
        12 -> LocalTime.of(0,0,0)
        else -> LocalTime.of(this, 0, 0)
    } else throw IllegalArgumentException("12 hour times can only be applied to integers 1-12")
}

val Int.pm : LocalTime get() {
    if (this in 1..12) return when(this) {
        // 12.pm is noon, and 1 to 11 get 12 added, so 3.pm is 15:00.
        12 -> LocalTime.of(this, 0, 0)
        else -> LocalTime.of(this + 12, 0, 0)
    } else throw IllegalArgumentException("12 hour times can only be applied to integers 1-12")
}
