/*
 * Wraps a cache entry so that Spring's cache abstraction can read its stored value as a
 * ValueWrapper.
 */
package uk.ac.calvozo.kotlinutils.cache.spring

import java.io.Serializable

import org.springframework.cache.Cache

import uk.ac.calvozo.util.cache.CacheEntry

class CacheEntryAdaptorForSpring(
	val cacheEntry: CacheEntry<Serializable, Serializable>
) : Cache.ValueWrapper {
	override fun get(): Any? = cacheEntry.value
}
