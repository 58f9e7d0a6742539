package uk.ac.calvozo.kotlinutils.helpers

import freemarker.core.HTMLOutputFormat
import freemarker.core.TemplateHTMLOutputModel
import freemarker.ext.beans.BeanModel
import freemarker.template.TemplateMethodModelEx
import freemarker.template.TemplateModel
import freemarker.template.utility.DeepUnwrap
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.MonthDay
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAccessor
import java.util.Locale
import uk.ac.calvozo.util.core.DateTimeUtils

val LocalDate.british: String
    get() {
        // Uses JavaTime's UK formatter.
        return JavaTime.dateUkFormatFormatter.format(this)
    }

object JavaTime {
	/**
	 * Read once when the object is initialised. Later changes to the JVM default zone are not seen
	 * here.
	 */
	val timeZone: ZoneId = ZoneId.systemDefault()

	/**
	 * Every "today", "this year" and age check in this object reads the current time through these
	 * functions, all from the same clock.
	 */
	fun offsetDateTime(): OffsetDateTime = OffsetDateTime.now(DateTimeUtils.CLOCK_IMPLEMENTATION)

	fun localDateTime(): LocalDateTime = LocalDateTime.now(DateTimeUtils.CLOCK_IMPLEMENTATION)

	fun localDate(): LocalDate = LocalDate.now(DateTimeUtils.CLOCK_IMPLEMENTATION)

	fun localTime(): LocalTime = LocalTime.now(DateTimeUtils.CLOCK_IMPLEMENTATION)

	fun instant(): Instant = Instant.now(DateTimeUtils.CLOCK_IMPLEMENTATION)

	/**
	 * E.g. `2019-01-15`
	 */
	val localDateFormat: DateTimeFormatter = DateTimeFormatter.ISO_DATE

	/**
	 * ISO 8601 combined date and time format with milliseconds and offset, in the system time zone.
	 */
	val ISO8601DateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(this.timeZone)

	// Day of month -> day with superscript ordinal suffix
	private val ordinalLookup = (1..31).associateBy(
		{
			// appendText needs Long keys because ChronoField values are longs. With Int keys, no
			// day would match the map.
			it.toLong()
		}, { dom: Int ->
			val suffix = if (dom >= 11 && dom <= 13) {
				"ᵗʰ"
			} else when (dom % 10) {
				// dom % 10 takes the last digit, so 1, 21 and 31 get this suffix. 11 was already
				// caught by the teen check above.
				1 -> "ˢᵗ"
				2 -> "ⁿᵈ"
				3 -> "ʳᵈ"
				else -> "ᵗʰ"
			}
			"$dom$suffix"
	})

	/**
	 * The day number is printed through ordinalLookup, e.g. 3 June 2020 gives "3ʳᵈ Jun 2020".
	 */
	val dateFullNoDayFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
		.appendText(ChronoField.DAY_OF_MONTH, ordinalLookup)
		.appendLiteral(' ')
		.appendPattern("MMM")
		.appendLiteral(' ')
		.appendPattern("yyyy")
		.toFormatter(Locale.UK)

	private val dateFullWithoutYearFormatter = DateTimeFormatterBuilder()
		.appendPattern("EEEE") // day name
		.appendLiteral(' ')
		.appendText(ChronoField.DAY_OF_MONTH, ordinalLookup)
		.appendLiteral(' ')
		.appendPattern("MMMM") // month name
		.toFormatter(Locale.UK)

	private val dateFullWithoutYearFormatterShort = DateTimeFormatterBuilder()
		.appendPattern("EEE") // short day name
		.appendLiteral(' ')
		.appendText(ChronoField.DAY_OF_MONTH, ordinalLookup)
		.appendLiteral(' ')
		.appendPattern("MMM") // short month name
		.toFormatter(Locale.UK)

	private val dateFullFormatter = DateTimeFormatterBuilder()
		.append(dateFullWithoutYearFormatter)
		.appendLiteral(' ')
		.appendPattern("yyyy") // year
		.toFormatter(Locale.UK)

	private val dateFullFormatterShort = DateTimeFormatterBuilder()
		.append(dateFullWithoutYearFormatterShort)
		.appendLiteral(' ')
		.appendPattern("yyyy") // year
		.toFormatter(Locale.UK)

	/**
	 * HH is the 24-hour clock, e.g. "09:05" or "21:05".
	 */
	private val onlyTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

	private val dateTimeFullWithoutYearFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
		.append(onlyTimeFormatter)
		.appendLiteral(" on ")
		.append(dateFullWithoutYearFormatter)
		.toFormatter(Locale.UK)

	private val dateTimeFullWithoutYearFormatterShort: DateTimeFormatter = DateTimeFormatterBuilder()
		.append(onlyTimeFormatter)
		.appendLiteral(", ")
		.append(dateFullWithoutYearFormatterShort)
		.toFormatter(Locale.UK)

	private val dateTimeFullFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
		.append(onlyTimeFormatter)
		.appendLiteral(" on ")
		.append(dateFullFormatter)
		.toFormatter(Locale.UK)

	private val dateTimeFullFormatterShort: DateTimeFormatter = DateTimeFormatterBuilder()
		.append(onlyTimeFormatter)
		.appendLiteral(", ")
		.append(dateFullFormatterShort)
		.toFormatter(Locale.UK)

	/**
	 * Template function that takes a date type and displays it dd/MM/yyyy format.
	 */
	val formatUkDate = object : TemplateMethodModelEx {
		override fun exec(args: MutableList<Any?>): String {
			// An Instant has no date fields, so it is moved to the system zone before formatting.
			return when (val date = DeepUnwrap.unwrap(args[0] as TemplateModel)) {
				is LocalDate -> dateUkFormatFormatter.format(date)
				is OffsetDateTime -> dateUkFormatFormatter.format(date)
				is Instant -> dateUkFormatFormatter.format(date.atZone(timeZone).toOffsetDateTime())
				else -> throw IllegalArgumentException("Unsupported date/time type ${date.javaClass}")
			}
		}
	}

	/**
	 * Template function that takes a date type, plus whether to use short day and month names or not, and formats
	 * the date accordingly. The second argument is optional and defaults to true.
	 *
	 * Short day name and short month name (no year):
	 *
	 *     Wed 3ʳᵈ Jun
	 *
	 * Day name and long month name (no year):
	 *
	 *     Wednesday 3ʳᵈ June
	 *
	 * Short day name and short month name (including year):
	 *
	 *     Wed 1ˢᵗ Jan 2020
	 *
	 * Day name and long month name (including year):
	 *
	 *     Wednesday 1ˢᵗ January 2020
	 *
	 * Date-time values are prefixed with the time.
	 */
	val formatDateFn = object : TemplateMethodModelEx {
		override fun exec(args: MutableList<Any?>?): String {
			if (args == null || args.size !in 1..2) {
				throw IllegalArgumentException("Invalid arguments: $args")
			}
			// Lazy, so a bad second argument is only cast when a supported date reaches a branch
			// that uses it. An unsupported type still reports its own error.
			val short by lazy { if (args.size > 1) DeepUnwrap.unwrap(args[1] as TemplateModel) as Boolean else true }

			return when (val date = DeepUnwrap.unwrap(args[0] as TemplateModel)) {
				is LocalDate -> format(date, short)
				is LocalDateTime -> format(date, short)
				is OffsetDateTime -> format(date, short)
				is Instant -> format(date.atZone(timeZone).toOffsetDateTime(), short)
				else -> throw IllegalArgumentException("Unsupported date/time type ${date.javaClass}")
			}
		}
	}

	/**
	 * Template function that formats a date relative to the current date, showing only the time for
	 * date-times that fall on today.
	 */
	val relativeDateFn = object : TemplateMethodModelEx {
		override fun exec(args: MutableList<Any?>?): String {
			if (args == null || args.size !in 1..4) {
				throw IllegalArgumentException("Invalid arguments: $args")
			}

			val short by lazy { if (args.size > 1) DeepUnwrap.unwrap(args[1] as TemplateModel) as Boolean else true }
			// When false, a LocalDate skips the today/tomorrow words. A date-time on today still
			// shows only its time, with no "today" suffix.
			val printToday by lazy { if (args.size > 2) DeepUnwrap.unwrap(args[2] as TemplateModel) as Boolean else true }
			val lowercaseToday by lazy { if (args.size > 3) DeepUnwrap.unwrap(args[3] as TemplateModel) as Boolean else true }

			// Unlike the other functions, this reads the BeanModel directly, so args[0] must be a
			// BeanModel or the cast throws.
			return when (val date = (args[0] as BeanModel).wrappedObject) {
				is LocalDate -> relative(date, short, printToday, lowercaseToday)
				is OffsetDateTime -> relative(date, short, printToday, lowercaseToday)
				is Instant -> relative(date.atZone(timeZone).toOffsetDateTime(), short, printToday, lowercaseToday)
				else -> throw IllegalArgumentException("Unsupported date/time type ${date.javaClass}")
			}
		}
	}

	/**
	 * Template function that takes a date type
	 */
	val sortableDateFn = object : TemplateMethodModelEx {
		override fun exec(args: MutableList<Any?>?): String {
			if (args == null || args.size != 1) {
				throw IllegalArgumentException("Invalid arguments: $args")
			}

			return when (val date = DeepUnwrap.unwrap(args[0] as TemplateModel)) {
				is LocalDate -> date.toString()
				is TemporalAccessor -> ISO8601DateFormat.format(date)
				else -> throw IllegalArgumentException("Unsupported date/time type ${date.javaClass}")
			}
		}
	}

	/**
	 * Template function to format a time as HH:mm and convert to the system time zone if needed.
	 */
	val formatTimeFn = object : TemplateMethodModelEx {
		override fun exec(args: MutableList<Any?>?): String {
			if (args == null || args.size != 1) {
				throw IllegalArgumentException("Invalid arguments: $args")
			}

			return when (val date = DeepUnwrap.unwrap(args[0] as TemplateModel)) {
				is LocalTime -> format(date)
				is OffsetDateTime -> format(date.atZoneSameInstant(timeZone).toLocalTime())
				is Instant -> format(date.atZone(timeZone).toLocalTime())
				else -> throw IllegalArgumentException("Unsupported date/time type ${date.javaClass}")
			}
		}
	}

	/**
	 * Calculates and outputs a HTML string in the format:
	 *
	 *     12ᵗʰ Jun 2000 (age 21)
	 *
	 * with an iconified cake added after the date if today matches the birthday month/day.
	 * Optional second argument which defaults to true and strips out the age if marked as false.
	 */
	val formatDateOfBirthFn = object : TemplateMethodModelEx {
		override fun exec(args: MutableList<Any?>?): TemplateHTMLOutputModel {
			if (args == null || args.size !in 1..2) {
				throw IllegalArgumentException("Invalid arguments: $args")
			}

			val includeAge by lazy { if (args.size > 1) DeepUnwrap.unwrap(args[1] as TemplateModel) as Boolean else true }

			return when (val date = DeepUnwrap.unwrap(args[0] as TemplateModel)) {
				is LocalDate -> {
					val today: LocalDate = localDate()
					var formatted: String = dateFullNoDayFormatter.format(date)

					// Birthday cake icon when today is the birthday
					if (MonthDay.from(date) == MonthDay.from(today)) {
						formatted += " <i class=\"far fa-birthday-cake\" aria-hidden=\"true\"></i>"
					}

					if (includeAge) {
						// Counts whole years only. Born 2000-06-12, the age is 20 on 2021-06-11
						// and 21 on 2021-06-12.
						val age = ChronoUnit.YEARS.between(date, today)

						formatted += " (age $age)"
					}

					// fromMarkup does not escape, so the icon markup is emitted as HTML. The date
					// text comes only from the formatter.
					HTMLOutputFormat.INSTANCE.fromMarkup(formatted)
				}
				else -> throw IllegalArgumentException("Unsupported date/time type ${date.javaClass}")
			}
		}
	}

	fun format(date: LocalDate, short: Boolean = true): String {
		val now = localDate()
		val yesterday = now.minusDays(1)

		// The year is omitted when the date falls in yesterday's year, not today's. On 1 Jan 2020,
		// 20 Dec 2019 shows as "Fri 20ᵗʰ Dec", while 1 Mar 2020 shows its year.
		return if (date.year == yesterday.year) {
			if (short) dateFullWithoutYearFormatterShort.format(date)
			else dateFullWithoutYearFormatter.format(date)
		} else {
			if (short) dateFullFormatterShort.format(date)
			else dateFullFormatter.format(date)
		}
	}

	fun relative(date: LocalDate, short: Boolean = true, printToday: Boolean = true, lowercaseToday: Boolean = true): String {
		if (!printToday) {
			return format(date, short)
		}
		val now = localDate()
		return when {
			date.isEqual(now) -> if (lowercaseToday) "today" else "Today"
			// Only today and tomorrow get words; yesterday and all other dates fall through to the
			// full format.
			date.isEqual(now.plusDays(1)) -> if (lowercaseToday) "tomorrow" else "Tomorrow"
			else -> format(date, short)
		}
	}

	fun format(input: LocalDateTime, short: Boolean = true): String {
		// The LocalDateTime is read as a wall-clock time in the system zone.
		return format(input.atZone(timeZone).toOffsetDateTime(), short)
	}

	fun format(input: OffsetDateTime, short: Boolean = true): String {
		val now = offsetDateTime()
		// Both the year check and the printed time use the system zone, not the input's offset.
		val date = input.atZoneSameInstant(timeZone).toOffsetDateTime()

		return if (date.year == now.year) {
			if (short) dateTimeFullWithoutYearFormatterShort.format(date)
			else dateTimeFullWithoutYearFormatter.format(date)
		} else {
			if (short) dateTimeFullFormatterShort.format(date)
			else dateTimeFullFormatter.format(date)
		}
	}

	fun relative(input: OffsetDateTime, short: Boolean = true, printToday: Boolean = true, lowercaseToday: Boolean = true): String {
		val now = offsetDateTime()
		val date = input.atZoneSameInstant(timeZone).toOffsetDateTime()
		// Both sides are local dates in the system zone, so "today" means the calendar day there.
		return if (date.toLocalDate().isEqual(now.toLocalDate())) {
			if (printToday) {
				String.format(
					"%s%s",
					format(date.toLocalTime()),
					if (lowercaseToday) " today" else " Today"
				)
			} else {
				format(date.toLocalTime())
			}
		} else {
			format(date, short)
		}
	}

	fun format(time: LocalTime): String {
		return onlyTimeFormatter.format(time)
	}

	/**
	 * These are member extensions, so they are only callable with JavaTime in scope, e.g. inside
	 * with(JavaTime).
	 */
	fun Instant.toLocalDate(): LocalDate {
		return ZonedDateTime.ofInstant(this, timeZone).toLocalDate()
	}

	fun Instant.toLocalDateTime(): LocalDateTime {
		return LocalDateTime.ofInstant(this, timeZone)
	}

	fun Instant.toOffsetDateTime(): OffsetDateTime {
		return OffsetDateTime.ofInstant(this, timeZone)
	}

	fun LocalDateTime.toInstant(): Instant {
		return atZone(timeZone).toInstant()
	}

	fun LocalDateTime.toOffsetDateTime(): OffsetDateTime {
		return atZone(timeZone).toOffsetDateTime()
	}

	fun LocalDate.toInstantAtStartOfDay(): Instant {
		return atStartOfDay(timeZone).toInstant()
	}

	val dateUkFormatFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
		.appendPattern("dd") // day number
		.appendLiteral('/')
		.appendPattern("MM") // month number
		.appendLiteral('/')
		.appendPattern("yyyy") // year
		.toFormatter(Locale.UK)
}
