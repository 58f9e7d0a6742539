/*
 * Tests VariableTtlCacheFactory's "variable" cache, which keeps an element after its soft expiry.
 * Such an element is marked stale and refreshed on the next get, and the old value is still served
 * if the refresh throws. Elements hold the value as serialized text plus creation and soft-expiry
 * times in epoch seconds. A TTL strategy maps each loaded result to its lifetime.
 */
package uk.ac.calvozo.kotlinutils.cache

import java.time.Duration
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.test.annotation.DirtiesContext
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig
import uk.ac.calvozo.kotlinutils.ClockTest
import uk.ac.calvozo.kotlinutils.helpers.JavaTime

@SpringJUnitConfig(CachingConfig::class)
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
class VariableTtlCacheDecoratorTest : ClockTest() {
	@Autowired
	lateinit var factory: VariableTtlCacheFactory

	/**
	 * Lazy, so the factory is injected before the cache is first used.
	 */
	private val cache by lazy { factory.getCache("variable") }
	/**
	 * A strategy that ignores the result and always gives 10 minutes.
	 */
	private val tenMinutes = { _: String? -> Duration.ofMinutes(10) }

	@Test
	fun `a value is loaded once and then served from the cache`() {
		var loads = 0
		repeat(2) { assertEquals(listOf(1, 2), cache.get("k") { loads++; listOf(1, 2) }) }
		assertEquals(1, loads)
	}

	@Test
	fun `a stale value is refreshed, or served when the refresh fails`() {
		cache.get("k", tenMinutes) { "old" }
		cache.get("other", tenMinutes) { "old" }
		// 11 minutes is past the 10-minute soft expiry, so both keys are now stale but still
		// present.
		moveClock(Duration.ofMinutes(11))

		assertEquals("new", cache.get("k", tenMinutes) { "new" })
		assertEquals("new", cache.get("k", tenMinutes) { fail("fresh value loaded again") })
		// The loader throws, so the stale "old" is returned and the element stays marked stale.
		assertEquals("old", cache.get<String>("other", tenMinutes) { throw IllegalStateException("down") })
		assertTrue(cache.getElement("other")!!.stale)
		// The same fallback holds without a TTL strategy.
		assertEquals("old", cache.get<String>("other") { throw IllegalStateException("down") })
	}

	@Test
	fun `a failed load with nothing cached reaches the caller`() {
		val e = assertThrows<IllegalStateException> { cache.get<String>("k") { throw IllegalStateException("down") } }
		assertEquals("down", e.message)
		assertNull(cache.getElement("k"))
	}

	@Test
	fun `the default ttl keeps a null result for a shorter time`() {
		assertNull(cache.get<String?>("none") { null })
		assertNull(cache.get<String?>("none") { fail("loaded again") })
		val nullElement = cache.getElement("none")!!
		// The default strategy keeps a null result for 5 minutes, while "some" below gets 20
		// minutes.
		assertEquals(5 * 60L, nullElement.softExpiry - nullElement.created)

		cache.get("some") { "x" }
		val element = cache.getElement("some")!!
		assertEquals(20 * 60L, element.softExpiry - element.created)
	}

	@Test
	fun `getAll loads missing keys, refreshes stale ones and serves fresh ones`() {
		cache.put("stale", "old", tenMinutes)
		moveClock(Duration.ofMinutes(11))
		cache.put("fresh", "cached", tenMinutes)
		val asked = mutableListOf<Set<String>>()

		val result = cache.getAll(setOf("missing", "stale", "fresh"), tenMinutes) { keys ->
			asked += keys
			keys.associateWith { "loaded $it" }
		}

		assertEquals(mapOf("missing" to "loaded missing", "stale" to "loaded stale", "fresh" to "cached"), result)
		// The loader is called once per group, first with the missing keys and then with the stale
		// ones. The fresh key is never passed to it.
		assertEquals(listOf(setOf("missing"), setOf("stale")), asked)
		// The stored value is serialized text, so a string keeps its quotes and 42 becomes "42".
		assertEquals("\"loaded missing\"", cache.getElement("missing")!!.value)
		assertFalse(cache.getElement("stale")!!.stale)
	}

	@Test
	fun `getAll serves stale values when their reload fails`() {
		cache.put("stale", "old", tenMinutes)
		moveClock(Duration.ofMinutes(11))

		val result = cache.getAll(setOf("stale"), tenMinutes) { throw IllegalStateException("down") }

		assertEquals(mapOf("stale" to "old"), result)
		// An empty key set returns an empty map without calling the loader.
		assertEquals(mapOf<String, String>(), cache.getAll(setOf<String>(), tenMinutes) { fail("loaded") })
	}

	@Test
	fun `put stores a value with its creation time and soft expiry in epoch seconds`() {
		val now = JavaTime.instant().epochSecond
		cache.put("k", 42, Ttl.longerDefault())

		val element = cache.getElement("k")!!
		assertEquals("42", element.value)
		// A one-second window, because the epoch second can tick between reading now and the put.
		assertTrue(element.created in now..now + 1)
		// Ttl.longerDefault gives 1 day for a non-null value and 30 minutes for null.
		assertEquals(element.created + Duration.ofDays(1).seconds, element.softExpiry)
		assertFalse(element.stale)
		assertNull(cache.getElement("absent"))
	}

	@Test
	fun `Ttl strategies pick the duration by whether the result is null`() {
		val strategy = Ttl.nullableStrategy(Duration.ofHours(1), Duration.ofSeconds(1))
		assertEquals(Duration.ofHours(1), strategy("x"))
		assertEquals(Duration.ofSeconds(1), strategy(null))
		assertEquals(Duration.ofMinutes(30), Ttl.longerDefault()(null))
	}
}
