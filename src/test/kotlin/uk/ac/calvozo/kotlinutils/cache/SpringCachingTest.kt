/*
 * Tests Spring caching backed by WarwickCacheManager, both through @Cacheable methods on Lookup
 * and directly through the CacheManager. CachingConfig sets a 10-minute default time to live, 1
 * minute for "users" and 2 days for "variable". ClockTest moves time forward to expire entries.
 * Lookup records every real execution, so each test asserts which calls missed the cache.
 */
package uk.ac.calvozo.kotlinutils.cache

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.cache.CacheManager
import org.springframework.cache.annotation.Cacheable
import org.springframework.cache.annotation.EnableCaching
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import
import org.springframework.stereotype.Component
import org.springframework.test.annotation.DirtiesContext
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig
import uk.ac.calvozo.kotlinutils.cache.spring.PredictableCacheKeyGenerator
import uk.ac.calvozo.kotlinutils.cache.spring.WarwickCacheManager
import uk.ac.calvozo.util.cache.Caches.CacheStrategy
import uk.ac.calvozo.kotlinutils.ClockTest

@Component
class Lookup {
	/**
	 * Only runs of the method body append here. A call served from the cache adds nothing.
	 */
	val loads = mutableListOf<String>()

	@Cacheable("users", keyGenerator = "keyGenerator")
	fun user(id: Int?): String = "user $id".also { loads += it }

	@Cacheable("groups", keyGenerator = "keyGenerator")
	fun group(id: Int): String = "group $id".also { loads += it }
}

@Configuration
@EnableCaching
@Import(VariableTtlCacheSpringConfig::class)
class CachingConfig {
	@Bean
	fun cacheManager() = WarwickCacheManager(CacheStrategy.MemcachedBacked, Duration.ofMinutes(10), mapOf("users" to Duration.ofMinutes(1), "variable" to Duration.ofDays(2)), 100)

	@Bean
	fun keyGenerator() = PredictableCacheKeyGenerator()

	@Bean
	fun objectMapper() = jacksonObjectMapper()

	@Bean
	fun lookup() = Lookup()
}

@SpringJUnitConfig(CachingConfig::class)
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
class SpringCachingTest : ClockTest() {
	@Autowired
	lateinit var lookup: Lookup

	@Autowired
	lateinit var cacheManager: CacheManager

	@Test
	fun `a cacheable method is served from the cache for the same argument`() {
		assertEquals("user 1", lookup.user(1))
		assertEquals("user 1", lookup.user(1))
		lookup.user(2)
		// A null argument gets its own key, "Lookup.user(null)", so the second null call is a hit.
		// 0 is then a separate miss.
		lookup.user(null)
		lookup.user(null)
		assertEquals("user 0", lookup.user(0))

		assertEquals(listOf("user 1", "user 2", "user null", "user 0"), lookup.loads)
		// Only "users" is listed because no other cache has been asked for in this test.
		assertEquals(setOf("users"), cacheManager.cacheNames.toSet())
		assertEquals("user 1", cacheManager.getCache("users")!!.get("Lookup.user(1)")!!.get())
		assertEquals("user null", cacheManager.getCache("users")!!.get("Lookup.user(null)")!!.get())
	}

	@Test
	fun `threads asking at once for a new cache all get the same one`() {
		val pool = Executors.newFixedThreadPool(8)
		repeat(200) { round ->
			val start = CountDownLatch(1)
			// All 8 threads wait on the latch and then ask together for a name no one has used.
			// The set of results must hold one cache.
			val caches = (1..8).map { pool.submit(Callable { start.await(); cacheManager.getCache("race $round") }) }
			start.countDown()
			assertEquals(1, caches.map { it.get() }.toSet().size)
		}
		pool.shutdown()
	}

	@Test
	fun `each cache keeps its entries for its own time to live, the others for the default`() {
		lookup.user(1)
		lookup.group(1)
		// Trace: the user and group load at minute 0. At minute 2 the user has passed its 1-minute
		// TTL and reloads, but the group is still a hit. At minute 11 the group has passed its
		// 10-minute TTL and reloads, which gives four loads.
		moveClock(Duration.ofMinutes(2))
		lookup.user(1)
		lookup.group(1)
		moveClock(Duration.ofMinutes(9))
		lookup.group(1)

		assertEquals(listOf("user 1", "group 1", "user 1", "group 1"), lookup.loads)
	}

	@Test
	fun `the Spring cache reads, loads, evicts and clears`() {
		val cache = cacheManager.getCache("things")!!
		cache.put("a", 1)
		assertEquals(1, cache.get("a")!!.get())
		assertEquals(1, cache.get("a", Integer::class.java)?.toInt())
		// The type check is exact. An Integer asked for as Number gives null, not a conversion.
		assertNull(cache.get("a", Number::class.java))
		assertNull(cache.get("missing"))
		assertNull(cache.get("missing", String::class.java))

		assertEquals(1, cache.get<Int>("a") { 2 })
		assertEquals(3, cache.get<Int>("b") { 3 })
		assertEquals(3, cache.get<Int>("b") { fail("loaded again") })
		// An exception from the loader reaches the caller and nothing is stored, as the next line
		// checks.
		assertThrows<IllegalStateException> { cache.get("c") { throw IllegalStateException() } }
		assertNull(cache.get("c"))

		cache.evict("a")
		assertNull(cache.get("a"))
		cache.clear()
		assertNull(cache.get("b"))
	}

	@Test
	fun `keys and values that are not Serializable are refused`() {
		val cache = cacheManager.getCache("things")!!
		val notSerializable = Any()
		// The message depends on which argument fails. A null value counts as not Serializable,
		// and evict and a loader returning null are refused too.
		assertEquals("Supplied key is not Serializable", assertThrows<IllegalArgumentException> { cache.get(notSerializable) }.message)
		assertEquals("Supplied key is not Serializable", assertThrows<IllegalArgumentException> { cache.put(notSerializable, 1) }.message)
		assertEquals("Supplied value is not Serializable", assertThrows<IllegalArgumentException> { cache.put("a", notSerializable) }.message)
		assertEquals("Supplied value is not Serializable", assertThrows<IllegalArgumentException> { cache.put("a", null) }.message)
		assertEquals("Neither key nor value supplied are Serializable", assertThrows<IllegalArgumentException> { cache.put(notSerializable, notSerializable) }.message)
		assertThrows<IllegalArgumentException> { cache.evict(notSerializable) }
		assertThrows<IllegalArgumentException> { cache.get("d") { null } }
	}
}
