/*
 * Checks the duration helpers: whole amounts built from Int and Double receivers, their arithmetic
 * and unit conversions, placing them before or after a date-time or the clock's now, and the
 * between functions over pairs of dates, date-times, times, instants or amounts. Tests that read
 * now fix it first with setClock, and the expectations need a system zone an hour ahead of UTC in
 * June 2020 and a 23-hour local day on 29 March 2020.
 */
package uk.ac.calvozo.kotlinutils.datetimes

import java.time.Instant
import java.time.LocalDateTime
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import uk.ac.calvozo.kotlinutils.ClockTest

class SemanticDurationsTest : ClockTest() {
	@Test
	fun `durations are amounts of time that add, subtract and place date-times`() {
		setClock("2020-06-01T11:00:00Z")
		val noon = LocalDateTime.of(2020, 6, 1, 12, 0)

		// 90 s is 90,000 ms and 30 min is 1,800,000 ms, so the sum is 1,890,000 ms, which is 31
		// minutes 30 seconds.
		assertEquals(AmountOfTime(31 * 60_000 + 30_000), 90.seconds + 30.minutes)
		assertEquals(14, 2.weeks.inDays)
		assertEquals(36, (2.days - 12.hours).inHours)
		assertEquals(1500, (1.second + 500.milliseconds).millis)
		assertEquals(90, 90.seconds.inSeconds)
		assertEquals(LocalDateTime.of(2020, 6, 1, 11, 55), 5.minutes.before(noon))
		assertEquals(LocalDateTime.of(2020, 6, 1, 12, 5), 5.minutes.after(noon))
		assertEquals(LocalDateTime.of(2020, 6, 8, 12, 0), 1.week.from(noon))
		// With the clock at 11:00Z the local time is 12:00, so two hours ago is 10:00 local.
		assertEquals(LocalDateTime.of(2020, 6, 1, 10, 0), 2.hours.ago)
	}

	@Test
	fun `fractions are dropped and conversions truncate toward zero`() {
		assertEquals(1, 1.9.seconds.inSeconds)
		// The fraction is dropped before converting: 1.5 weeks becomes 1 week, hence 7 days rather
		// than 10.
		assertEquals(7, 1.5.weeks.inDays)
		// -90 seconds is -1.5 minutes, which truncates toward zero to -1, not down to -2.
		assertEquals(-1, (-90).seconds.inMinutes)
		assertEquals(0, 23.hours.inDays)
	}

	@Test
	fun `the time between two moments is the later less the earlier, in real elapsed time`() {
		val clock = setClock("2020-03-29T12:00:00Z")

		assertEquals(23, hoursBetweenDates(29 mar 2020 and (30 mar 2020)))
		assertEquals(-31, daysBetweenDates(1 feb 2020 and (1 jan 2020)))
		// Midnight to 02:00 that day is only 60 minutes because the hour from 01:00 is skipped.
		assertEquals(60, minutesBetweenDateTimes((midnight on (29 mar 2020)) and (2.am on (29 mar 2020))))
		assertEquals(23 * 3600L, secondsBetweenDateTimes(midnight on (29 mar 2020) and (midnight on (30 mar 2020))))
		assertEquals(3, timeBetweenDateTimes(noonOn(1) and noonOn(4), clock).inDays)
		assertEquals(90, minutesBetweenTimes(9.oclock and halfPast(10)))
		assertEquals(-3600_000, millisBetweenTimes(10.oclock and 9.oclock))
		// Midnight to end of day is just under 24 hours, which truncates to 0 days.
		assertEquals(0, daysBetweenTimes(midnight and endOfDay))
		assertEquals(-2, secondsBetweenInstants(Instant.ofEpochSecond(12) and Instant.ofEpochSecond(10)))
		assertEquals(1000, millisBetweenAmounts(1.second.and(2.seconds)))
		assertEquals(2, daysBetweenAmounts(1.day.and(3.days)))
	}

	private fun noonOn(day: Int) = LocalDateTime.of(2020, 1, day, 12, 0)
}
