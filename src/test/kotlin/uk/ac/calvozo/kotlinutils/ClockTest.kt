/*
 * Replaces the shared DateTimeUtils.CLOCK_IMPLEMENTATION, which JavaTime's now functions read,
 * with fixed or shifted clocks, then restores the earlier clock after each test.
 */
package uk.ac.calvozo.kotlinutils

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import org.junit.jupiter.api.AfterEach
import uk.ac.calvozo.util.core.DateTimeUtils

/** Sets or moves the library's clock; the clock is restored after each test. */
abstract class ClockTest {
	private val original: Clock = DateTimeUtils.CLOCK_IMPLEMENTATION

	val london: ZoneId = ZoneId.of("Europe/London")

	fun setClock(instant: String): Clock =
		Clock.fixed(Instant.parse(instant), london).also { DateTimeUtils.CLOCK_IMPLEMENTATION = it }

	fun moveClock(by: Duration) {
		// Clock.offset wraps the current clock, so successive moves add up.
		DateTimeUtils.CLOCK_IMPLEMENTATION = Clock.offset(DateTimeUtils.CLOCK_IMPLEMENTATION, by)
	}

	@AfterEach
	fun restoreClock() {
		DateTimeUtils.CLOCK_IMPLEMENTATION = original
	}
}
