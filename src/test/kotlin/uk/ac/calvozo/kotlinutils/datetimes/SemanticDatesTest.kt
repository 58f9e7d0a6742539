/*
 * Tests the date and time helpers: infix date literals such as 29 mar 2020, relative days taken
 * from ClockTest's fixed Europe/London clock, 12-hour and spoken-time literals, and conversions
 * between instants and UK local date-times. Most helpers take an optional clock and otherwise use
 * the library's clock.
 */
package uk.ac.calvozo.kotlinutils.datetimes

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.Date
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import uk.ac.calvozo.kotlinutils.ClockTest

class SemanticDatesTest : ClockTest() {
	@Test
	fun `semantic dates follow the library's clock or a given one`() {
		// 12:00Z on this day reads 13:00 in Europe/London, which is why now() below expects 13:00.
		val sunday = setClock("2020-03-29T12:00:00Z")

		assertEquals(29 mar 2020, today())
		assertEquals(28 mar 2020, yesterday())
		assertEquals(30 mar 2020, tomorrow(sunday))
		assertEquals(LocalDateTime.of(2020, 3, 29, 13, 0), now())
		assertEquals(LocalTime.of(13, 0), thisTime(sunday))
		// On a Sunday, thisMonday is six days back, so weeks run Monday to Sunday.
		assertEquals(23 mar 2020, thisMonday())
		assertEquals(listOf(24 mar 2020, 25 mar 2020, 26 mar 2020, 27 mar 2020, 28 mar 2020, 29 mar 2020),
			listOf(thisTuesday(), thisWednesday(), thisThursday(), thisFriday(), thisSaturday(), thisSunday()))

		val monday = setClock("2020-03-23T00:30:00Z")
		// On a Monday, thisMonday is that same day and thisSunday is six days ahead.
		assertEquals(23 mar 2020, thisMonday(monday))
		assertEquals(29 mar 2020, thisSunday(monday))
	}

	@Test
	fun `the first and last day of a month, February in a leap year`() {
		setClock("2020-02-10T12:00:00Z")
		assertEquals(1 feb 2020, firstDayThisMonth())
		// 2020 is a leap year, so February ends on the 29th.
		assertEquals(29 feb 2020, lastDayThisMonth())
	}

	@Test
	fun `date literals for each month`() {
		// The 28th for February and the 30th for every other month, so each literal is valid in
		// 2021.
		assertEquals((1..12).map { LocalDate.of(2021, it, if (it == 2) 28 else 30) },
			listOf(30 jan 2021, 28 feb 2021, 30 mar 2021, 30 apr 2021, 30 may 2021, 30 jun 2021,
				30 jul 2021, 30 aug 2021, 30 sep 2021, 30 oct 2021, 30 nov 2021, 30 dec 2021))
		assertEquals(LocalDate.of(2020, 2, 29), 29 feb 2020)
		assertEquals(LocalDate.of(2020, 12, 31), 31 dec 2020)
	}

	@Test
	fun `date literals refuse days that the month does not have`() {
		// Messages name the month. Only the leap-year February case adds the year, as 30 feb 2020
		// shows.
		assertEquals("Dates of 0 or below are invalid", assertThrows<IllegalArgumentException> { 0 jan 2020 }.message)
		assertEquals("January only has 31 days. Date number requested was 32", assertThrows<IllegalArgumentException> { 32 jan 2020 }.message)
		assertEquals("April only has 30 days. Date number requested was 31", assertThrows<IllegalArgumentException> { 31 apr 2020 }.message)
		assertEquals("February only has 28 days. Date number requested was 29", assertThrows<IllegalArgumentException> { 29 feb 2021 }.message)
		assertEquals("February 2020 only has 29 days. Date number requested was 30", assertThrows<IllegalArgumentException> { 30 feb 2020 }.message)
	}

	@Test
	fun `time literals`() {
		val sunday = setClock("2020-03-29T12:00:00Z")

		// 12.am is midnight and 12.pm is noon, so 12 maps to hour 0 or 12 and not to 24.
		assertEquals(listOf(LocalTime.MIDNIGHT, LocalTime.of(1, 0), LocalTime.NOON, LocalTime.of(15, 0)), listOf(12.am, 1.am, 12.pm, 3.pm))
		assertEquals(listOf(0, 15, 30, 45).map { LocalTime.of(9, it) },
			listOf(9.oclock, 9.fifteen, 9.thirty, 9.fortyFive))
		assertEquals((5..30 step 5).map { LocalTime.of(9, it) },
			listOf(fivePast(9), tenPast(9), quarterPast(9), twentyPast(9), twentyFivePast(9), halfPast(9)))
		// The "to" helpers count back from the given hour, so quarterTo(9) is 08:45.
		assertEquals((35..55 step 5).map { LocalTime.of(8, it) },
			listOf(twentyFiveTo(9), twentyTo(9), quarterTo(9), tenTo(9), fiveTo(9)))
		assertEquals(LocalDateTime.of(2020, 1, 2, 9, 30), halfPast(9) on (2 jan 2020))
		// on and at build the same LocalDateTime, with the time and date given in either order.
		assertEquals(LocalDateTime.of(2020, 1, 2, 9, 30), 2 jan 2020 at halfPast(9))
		assertEquals(LocalDateTime.of(2020, 3, 29, 15, 0), 3.pm.today())
		assertEquals(LocalDateTime.of(2020, 3, 28, 15, 0), 3.pm.yesterday(sunday))
		assertEquals(LocalDateTime.of(2020, 3, 30, 15, 0), 3.pm.tomorrow())
		// endOfDay stops at whole seconds, with no fraction after 23:59:59.
		assertEquals(LocalTime.of(23, 59, 59), endOfDay)
	}

	@Test
	fun `time literals refuse hours out of range`() {
		assertEquals("12 hour times can only be applied to integers 1-12", assertThrows<IllegalArgumentException> { 13.pm }.message)
		assertThrows<IllegalArgumentException> { 0.am }
		// Hours outside java.time's range raise DateTimeException, not the
		// IllegalArgumentException of 13.pm.
		assertThrows<DateTimeException> { 24.oclock }
		assertThrows<DateTimeException> { quarterTo(0) }
	}

	@Test
	fun `conversions between instants, dates and UK date-times`() {
		setClock("2020-06-01T12:00:00Z")
		val summerNoon = Instant.parse("2020-06-01T12:00:00Z")
		// Noon UTC in June is 13:00 in London summer time.
		val ukOnePm = LocalDateTime.of(2020, 6, 1, 13, 0)

		assertEquals(ukOnePm, localNow())
		assertEquals("Mon 01 Jun 2020, 13:00", ukOnePm.toPrettyString())
		assertEquals(ukOnePm, summerNoon.toUKDateTime())
		assertEquals(ukOnePm, Date.from(summerNoon).toUKDateTime())
		assertEquals(Date.from(summerNoon), ukOnePm.asBasicUKDate())
		assertEquals(ukOnePm, summerNoon.asDateTime(london))
		assertEquals(summerNoon.toEpochMilli(), LocalDateTime.of(2020, 6, 1, 12, 0).absoluteValue(ZoneOffset.UTC))
		// Each date-time takes its own season's offset, whatever the season now.
		assertEquals(summerNoon.toEpochMilli(), ukOnePm.absoluteValue(london))
		// In January London's offset is zero, so local noon is the same instant as 12:00Z.
		assertEquals(Instant.parse("2020-01-01T12:00:00Z").toEpochMilli(), LocalDateTime.of(2020, 1, 1, 12, 0).absoluteValue(london))
		assertEquals(ukOnePm.toLocalDate(), ukOnePm.date())
		assertEquals(ukOnePm.toLocalTime(), ukOnePm.time())
	}
}
