/*
 * Checks the JavaTime helpers: date and date-time formatting with ordinal suffixes, relative
 * wording for today and tomorrow, conversions between instants and local or offset values in the
 * system zone, and the FreeMarker functions that bring the same formatting to templates. Before
 * each test the clock is set to 10:00Z on Wednesday 3 June 2020, which the expectations read as
 * 11:00 local at +01:00. The render helper registers the functions as shared variables on a fresh
 * configuration and processes an inline template, and wrap builds the template models the
 * functions receive as arguments.
 */
package uk.ac.calvozo.kotlinutils.helpers

import freemarker.template.Configuration
import freemarker.template.Template
import freemarker.template.TemplateModel
import java.io.StringWriter
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Locale
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import uk.ac.calvozo.kotlinutils.ClockTest

class JavaTimeTest : ClockTest() {
	/**
	 * Today's date and 11:00 local on it, under the clock set before each test.
	 */
	private val wednesday = LocalDate.of(2020, 6, 3)
	private val elevenToday = LocalDateTime.of(2020, 6, 3, 11, 0)

	@BeforeEach
	fun wednesdayMorning() {
		setClock("2020-06-03T10:00:00Z")
	}

	@Test
	fun `dates and date-times are formatted with the year only outside this year`() {
		assertEquals("Wed 3ʳᵈ Jun", JavaTime.format(wednesday))
		assertEquals("Wednesday 3ʳᵈ June", JavaTime.format(wednesday, short = false))
		// A date outside the current year keeps its year.
		assertEquals("Tue 1ˢᵗ Jan 2019", JavaTime.format(LocalDate.of(2019, 1, 1)))
		assertEquals("Tuesday 1ˢᵗ January 2019", JavaTime.format(LocalDate.of(2019, 1, 1), false))
		// The short date-time form puts the time first with a comma; the long form joins them with
		// "on".
		assertEquals("11:00, Wed 3ʳᵈ Jun", JavaTime.format(elevenToday))
		assertEquals("11:00 on Wednesday 3ʳᵈ June", JavaTime.format(elevenToday, false))
		assertEquals("09:05, Fri 22ⁿᵈ Nov 2019", JavaTime.format(OffsetDateTime.of(2019, 11, 22, 9, 5, 0, 0, ZoneOffset.UTC)))
		assertEquals("09:05 on Friday 22ⁿᵈ November 2019", JavaTime.format(OffsetDateTime.of(2019, 11, 22, 9, 5, 0, 0, ZoneOffset.UTC), false))
		assertEquals("21:05", JavaTime.format(LocalTime.of(21, 5)))
		// british gives day, month and year with zero padding.
		assertEquals("03/06/2020", wednesday.british)
	}

	@Test
	fun `the year is left out for dates in yesterday's year`() {
		// On 1 January 2020 yesterday falls in 2019, so 2019 dates drop the year and 2020 dates
		// keep it, as the next two lines show.
		setClock("2020-01-01T12:00:00Z")
		assertEquals("Fri 20ᵗʰ Dec", JavaTime.format(LocalDate.of(2019, 12, 20)))
		assertEquals("Sun 1ˢᵗ Mar 2020", JavaTime.format(LocalDate.of(2020, 3, 1)))
	}

	@Test
	fun `relative dates name today and tomorrow`() {
		assertEquals("today", JavaTime.relative(wednesday))
		assertEquals("Tomorrow", JavaTime.relative(wednesday.plusDays(1), lowercaseToday = false))
		// Yesterday gets no special word and falls back to the short format.
		assertEquals("Tue 2ⁿᵈ Jun", JavaTime.relative(wednesday.minusDays(1)))
		// printToday = false formats today like any other day.
		assertEquals("Wed 3ʳᵈ Jun", JavaTime.relative(wednesday, printToday = false))

		val elevenUtc = OffsetDateTime.of(2020, 6, 3, 10, 0, 0, 0, ZoneOffset.UTC)
		// 10:00 UTC is shown in local time as 11:00.
		assertEquals("11:00 today", JavaTime.relative(elevenUtc))
		assertEquals("11:00 Today", JavaTime.relative(elevenUtc, lowercaseToday = false))
		assertEquals("11:00", JavaTime.relative(elevenUtc, printToday = false))
		// A date-time tomorrow is not called tomorrow; it falls back to the full date-time format.
		assertEquals("11:00 on Thursday 4ᵗʰ June", JavaTime.relative(elevenUtc.plusDays(1), short = false))
	}

	@Test
	fun `member extensions convert in the system zone`() {
		val instant = Instant.parse("2020-06-03T10:00:00Z")
		with(JavaTime) {
			assertEquals(wednesday, instant.toLocalDate())
			assertEquals(elevenToday, instant.toLocalDateTime())
			assertEquals(OffsetDateTime.of(elevenToday, ZoneOffset.ofHours(1)), instant.toOffsetDateTime())
			assertEquals(instant, elevenToday.toInstant())
			assertEquals(OffsetDateTime.of(elevenToday, ZoneOffset.ofHours(1)), elevenToday.toOffsetDateTime())
			// Local midnight at +01:00 is 23:00 UTC on the previous day.
			assertEquals(Instant.parse("2020-06-02T23:00:00Z"), wednesday.toInstantAtStartOfDay())
		}
		// instant() reads the clock set before the test.
		assertEquals(instant, JavaTime.instant())
	}

	/**
	 * Each call builds its own configuration, so registered functions and settings do not carry
	 * between renders.
	 */
	private fun render(template: String, model: Map<String, Any>): String {
		val configuration = Configuration(Configuration.VERSION_2_3_32)
		mapOf(
			"formatUkDate" to JavaTime.formatUkDate, "formatDate" to JavaTime.formatDateFn,
			"relativeDate" to JavaTime.relativeDateFn, "sortableDate" to JavaTime.sortableDateFn,
			"formatTime" to JavaTime.formatTimeFn, "formatDateOfBirth" to JavaTime.formatDateOfBirthFn
		).forEach { (name, function) -> configuration.setSharedVariable(name, function) }
		return StringWriter().also { Template("t", template, configuration).process(model, it) }.toString()
	}

	@Test
	fun `the FreeMarker functions format dates in a template`() {
		val elevenUtc = OffsetDateTime.of(2020, 6, 3, 10, 0, 0, 0, ZoneOffset.UTC)
		val model = mapOf("day" to wednesday, "moment" to elevenUtc, "instant" to elevenUtc.toInstant(), "time" to LocalTime.of(9, 5))

		// formatUkDate accepts a date, an offset date-time and an instant alike; sortableDate
		// gives ISO form, with milliseconds and the local offset for date-times; formatTime turns
		// the UTC moment and instant into 11:00 local.
		assertEquals(
			"03/06/2020 03/06/2020 03/06/2020|Wed 3ʳᵈ Jun|Wednesday 3ʳᵈ June|11:00, Wed 3ʳᵈ Jun|today|11:00 today|" +
				"2020-06-03 2020-06-03T11:00:00.000+01:00|09:05 11:00 11:00",
			render(
				"\${formatUkDate(day)} \${formatUkDate(moment)} \${formatUkDate(instant)}|\${formatDate(day)}|\${formatDate(day, false)}|" +
					"\${formatDate(instant)}|\${relativeDate(day)}|\${relativeDate(moment)}|" +
					"\${sortableDate(day)} \${sortableDate(moment)}|\${formatTime(time)} \${formatTime(moment)} \${formatTime(instant)}",
				model
			)
		)
	}

	@Test
	fun `the date of birth function marks the birthday and gives the age`() {
		val born = LocalDate.of(2000, 6, 3)
		// Born 3 June 2000 and today 3 June 2020 is the birthday, so the cake icon and age 20
		// appear; passing false leaves the age out.
		assertEquals(
			"3ʳᵈ Jun 2000 <i class=\"far fa-birthday-cake\" aria-hidden=\"true\"></i> (age 20)|12ᵗʰ Jun 2000",
			render("\${formatDateOfBirth(born)}|\${formatDateOfBirth(other, false)}", mapOf("born" to born, "other" to born.plusDays(9)))
		)
		// 4 June 2000 is one day short of twenty years on 3 June 2020, so the age is 19 and there
		// is no icon.
		assertEquals("4ᵗʰ Jun 2000 (age 19)", render("\${formatDateOfBirth(born)}", mapOf("born" to born.plusDays(1))))
	}

	@Test
	fun `the FreeMarker functions refuse wrong arguments`() {
		val functions = listOf(JavaTime.formatDateFn, JavaTime.relativeDateFn, JavaTime.sortableDateFn, JavaTime.formatTimeFn, JavaTime.formatDateOfBirthFn)
		// Every function refuses an empty argument list, and sortableDate also refuses two
		// arguments.
		functions.forEach { assertThrows<IllegalArgumentException> { it.exec(mutableListOf<Any?>()) } }
		assertThrows<IllegalArgumentException> { JavaTime.sortableDateFn.exec(mutableListOf<Any?>(wrap(wednesday), wrap(wednesday))) }

		val unsupported = mutableListOf<Any?>(wrap(Locale.UK))
		(functions + JavaTime.formatUkDate).forEach {
			// formatUkDate is included here: all six give the same message naming the unsupported
			// class.
			assertEquals("Unsupported date/time type class java.util.Locale", assertThrows<IllegalArgumentException> { it.exec(unsupported) }.message)
		}
	}

	/**
	 * Uses a configuration's default object wrapper, so the arguments are the same kind of model a
	 * template would pass.
	 */
	private fun wrap(value: Any): TemplateModel = Configuration(Configuration.VERSION_2_3_32).objectWrapper.wrap(value)
}
