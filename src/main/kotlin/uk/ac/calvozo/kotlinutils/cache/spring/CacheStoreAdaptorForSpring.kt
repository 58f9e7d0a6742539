package uk.ac.calvozo.kotlinutils.cache.spring

import java.io.Serializable
import java.time.Duration
import java.util.concurrent.Callable

import org.springframework.cache.Cache

import uk.ac.calvozo.util.cache.CacheEntry
import uk.ac.calvozo.util.cache.CacheStore

/**
 * Every put uses the same timeToLive. Keys, and values on put, must be Serializable or the call
 * throws IllegalArgumentException.
 */
class CacheStoreAdaptorForSpring(
	val cacheStore: CacheStore<Serializable, Serializable>,
	val timeToLive: Duration
) : Cache {

	override fun getName(): String = cacheStore.name

	override fun getNativeCache(): Any = cacheStore

	/**
	 * Returns the value to which the specified key is mapped,
	 * or {@code null} if this cache contains no mapping for the key.
	 * @param key the key whose associated value is to be returned
	 * @return the value to which this cache maps the specified key,
	 * contained within a {@link ValueWrapper}; or plainly {@code null}
	 * if no value found
	 * @throws IllegalArgumentException if the key is not Serializable
	 * @see #get(Object, Callable)
	 */
	override fun get(key: Any): Cache.ValueWrapper? =
		if (key !is Serializable) {
			throw IllegalArgumentException("Supplied key is not Serializable")
		} else {
			// A missing key gives null, never an empty wrapper.
			if (cacheStore.get(key) != null) {
				cacheStore.get(key).let { CacheEntryAdaptorForSpring(it) }
			} else {
				null
			}
		}

	/**
	 * Return the value to which this cache maps the specified key,
	 * but only if the class of that value is exactly the given type.
	 * @param key the key whose associated value is to be returned
	 * @param type the required type of the returned value
	 * @param <T> the target type of the value
	 * @return the value to which this cache maps the specified key,
	 * or {@code null} if the cache contains no mapping for this key
	 * or the value is not of the given type
	 * @see #get(Object)
	 */
	override fun <T : Any?> get(key: Any, type: Class<T>?): T? {
		val entry = get(key)
		val actualValue = entry?.get()
		// Only an exact class match is returned, so a cached Integer asked for as Number gives
		// null. A missing key gives null for any type.
		val valueType = if (actualValue != null) actualValue::class.java else null
		return if (valueType == type) {
			actualValue as T?
		} else {
			null
		}
	}

	/**
	 * Return the value to which this cache maps the specified key, obtaining
	 * that value from {@code valueLoader} if necessary, and storing it.
	 * @param key the key whose associated value is to be returned
	 * @param valueLoader a callable for generating a value to be associated
	 * with the given key
	 * @param <T> the target type of the value
	 * @return the value to which this cache maps the specified key
	 * @see #get(Object)
	 */
	override fun <T : Any?> get(key: Any, valueLoader: Callable<T>): T? {
		val actualValueWrapper = get(key)
		// On a miss the loader runs and its result is stored. A null result makes put throw, so a
		// miss never returns null. Exceptions from the loader propagate and nothing is stored.
		val valueToReturn = if (actualValueWrapper == null) {
				val actualValue = valueLoader.call()
				this.put(key, actualValue)
			actualValue
		} else {
			actualValueWrapper.get()
		}
		@Suppress("UNCHECKED_CAST")
		return valueToReturn as T
	}

	/**
	 * Associate the specified value with the specified key in this cache.
	 * <p>If the cache previously contained a mapping for this key, the old
	 * value is replaced by the specified value.
	 * <p>Both key and value must be Serializable, so {@code null} values
	 * cannot be stored.
	 * @param key key with which the specified value is to be associated
	 * @param value value to be associated with the specified key
	 */
	override fun put(key: Any, value: Any?) {
		// Checked first, so a call where both are wrong gets one message naming both.
		if (key !is Serializable && value !is Serializable) {
			throw IllegalArgumentException("Neither key nor value supplied are Serializable")
		}
		if (key !is Serializable) {
			throw IllegalArgumentException("Supplied key is not Serializable")
		}
		// null is not Serializable, so null values are rejected here.
		if (value !is Serializable) {
			throw IllegalArgumentException("Supplied value is not Serializable")
		}
		cacheStore.put(CacheEntry(key, value), timeToLive)
	}

	/**
	 * Evict the mapping for this key from this cache if it is present.
	 * @param key the key whose mapping is to be removed from the cache
	 */
	override fun evict(key: Any) {
		if (key !is Serializable) {
			throw IllegalArgumentException("Provided key is not Serializable")
		} else {
			cacheStore.remove(key)
		}
	}

	/**
	 * Clear the entire cache, removing all mappings.
	 */
	override fun clear() {
		cacheStore.clear()
	}
}
