package uk.ac.calvozo.kotlinutils.cache.spring

import java.io.Serializable
import java.time.Duration
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

import org.springframework.cache.Cache
import org.springframework.cache.CacheManager

import uk.ac.calvozo.util.cache.Caches
import uk.ac.calvozo.util.cache.Caches.CacheStrategy

/**
 * Custom CacheManager backed by Warwick's cache management
 * system that lets you specify your own TTLs depending on
 * the underlying caches being used.
 *
 * A global TTL can be set via defaultTimeToLive, additional
 * TTLs by tier or for specific caches can be set via
 * timeToLiveByCache
 *
 * We recommend setting up as a bean in Springs
 * configuration:
 *
 * @Bean
 * fun cacheManager() = WarwickCacheManager(
 * 	CacheStrategy.MemcachedBacked,
 *    Duration.ofMinutes(15),
 * 	hashMapOf(),
 * 	5000000L,
 * 	configuration
 * )
 */
class WarwickCacheManager(
	val strategy: CacheStrategy,
	val defaultTimeToLive: Duration,
	val timeToLiveByCache: Map<String, Duration>,
	val maximumSize: Long,
	val properties: Properties? = null
) : CacheManager {
	/**
	 * Caches are created on first getCache, so getCacheNames lists only names already requested.
	 */
	val cacheStores: MutableMap<String, CacheStoreAdaptorForSpring> = ConcurrentHashMap()

	/**
	 * A per-cache entry overrides the default. With {"users": 1 hour}, "users" gets an hour and
	 * every other cache gets defaultTimeToLive.
	 */
	private fun ttlForCache(cacheName: String) =
		timeToLiveByCache[cacheName] ?: defaultTimeToLive

	@Synchronized
	override fun getCache(name: String): Cache {
		// Each name is built once and then reused, so its store and TTL are fixed at the first
		// request.
		return if (cacheStores[name] != null) {
			cacheStores[name]!!
		} else {
			val newCache =
				CacheStoreAdaptorForSpring(
					Caches.builder<Serializable, Serializable>(name, strategy)
						.properties(properties)
						.maximumSize(maximumSize)
						.buildStore(),
					ttlForCache(name)
				)
			cacheStores[name] = newCache
			newCache
		}
	}

	override fun getCacheNames(): Collection<String> {
		return cacheStores.keys
	}
}
