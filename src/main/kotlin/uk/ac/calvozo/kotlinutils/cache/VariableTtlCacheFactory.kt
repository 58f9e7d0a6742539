package uk.ac.calvozo.kotlinutils.cache

import com.fasterxml.jackson.databind.ObjectMapper

import org.springframework.cache.CacheManager
import org.springframework.stereotype.Component

/**
 * A helper for getting a VariableTtlCache for a particular cache.
 *
 * This requires the Spring integration to be set up for your app,
 * ie something is defining a CacheManager bean. You could use
 * app-components, use WarwickCacheManager yourself, or use one of
 * the third party libraries that provide Spring Caching.
 */
@Component
class VariableTtlCacheFactory(
	private val cacheManager: CacheManager,
	private val objectMapper: ObjectMapper
) {
	/**
	 * Throws NullPointerException if the CacheManager has no cache of this name;
	 * WarwickCacheManager always builds one on request.
	 */
	fun getCache(name: String) =
		VariableTtlCacheDecorator(cacheManager.getCache(name)!!, objectMapper)
}
