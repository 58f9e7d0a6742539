package uk.ac.calvozo.kotlinutils.cache

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.time.Duration
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.cache.Cache
import uk.ac.calvozo.kotlinutils.helpers.JavaTime

/**
 * Decorate an existing Spring Cache to add support for
 * variable TTLs, as well as the ability to retrieve the original
 * freshness metadata when needed.
 *
 * Cache entries are serialized as strings with Jackson.
 */
class VariableTtlCacheDecorator(val cache: Cache, val objectMapper: ObjectMapper) {

    val logger: Logger = LoggerFactory.getLogger(this.javaClass)

    fun getElement(key: Any): CacheElement? {
        // Entries are stored as JSON strings, so the read asks for a String and deserializes it
        // into CacheElement. Returns null when the key is absent.
        return cache.get(key, String::class.java)
            ?.let { objectMapper.readValue<CacheElement>(it) }
    }

    /**
     * Get a value from the cache for a given key, using a default TTL. If no value was present, or the value was stale,
     * run a function to compute a value and store it in the cache.
     */
    inline fun <reified T> get(key: Any, valueLoader: () -> T): T? {
        // The TTL is a function of the computed value, so it is applied only after loading.
        val ttl = Ttl.default()

        val cached = getElement(key)

        if (cached == null) {
            try {
                val computed = valueLoader()
                // The expiry is the current time plus the TTL for this value. For example, with a
                // 5-minute TTL at epoch second 1000, the entry stores 1000 and 1300.
                cache.put(
                    key,
                    objectMapper.writeValueAsString(
                        CacheElement(
                            objectMapper.writeValueAsString(computed),
                            JavaTime.instant().epochSecond,
                            JavaTime.instant().plus(ttl(computed)).epochSecond
                        )
                    )
                )
                return computed
            } catch (e: Throwable) {
                logger.info("Exception computing value for key $key", e)
                // With nothing cached there is no fallback, so the loader's exception reaches the
                // caller.
                throw e
            }
        } else {
            // A stale entry is only replaced once the loader succeeds.
            if (cached.stale) {
                try {
                    val computed = valueLoader()
                    cache.put(
                        key,
                        objectMapper.writeValueAsString(
                            CacheElement(
                                objectMapper.writeValueAsString(computed),
                                JavaTime.instant().epochSecond,
                                JavaTime.instant().plus(ttl(computed)).epochSecond
                            )
                        )
                    )
                    logger.info("Refreshed stale cache entry for $key")
                    return computed
                } catch (e: Throwable) {
                    // A failed refresh is logged but not rethrown, so the caller gets the stale
                    // value and the entry keeps its stale metadata.
                    logger.info("Exception computing new value for key $key; returning stale value", e)
                }
            }

            // Reading the stored payload needs the reified T, which is why these methods are
            // inline. A null payload yields null.
            return cached.value?.let { objectMapper.readValue(it) }
        }
    }

    /**
     * Get a value from the cache for a given key. If no value was present, or the value was stale,
     * run a function to compute a value and store it in the cache.
     */
    inline fun <reified T> get(key: Any, ttl: (T) -> Duration, valueLoader: () -> T): T? {
        val cached = getElement(key)

        if (cached == null) {
            try {
                val computed = valueLoader()
                cache.put(
                    key,
                    objectMapper.writeValueAsString(
                        CacheElement(
                            objectMapper.writeValueAsString(computed),
                            JavaTime.instant().epochSecond,
                            JavaTime.instant().plus(ttl(computed)).epochSecond
                        )
                    )
                )
                return computed
            } catch (e: Throwable) {
                logger.info("Exception computing value for key $key", e)
                throw e
            }
        } else {
            if (cached.stale) {
                try {
                    val computed = valueLoader()
                    cache.put(
                        key,
                        objectMapper.writeValueAsString(
                            CacheElement(
                                objectMapper.writeValueAsString(computed),
                                JavaTime.instant().epochSecond,
                                JavaTime.instant().plus(ttl(computed)).epochSecond
                            )
                        )
                    )
                    logger.info("Refreshed stale cache entry for $key")
                    return computed
                } catch (e: Throwable) {
                    logger.info("Exception computing new value for key $key; returning stale value", e)
                }
            }

            return cached.value?.let { objectMapper.readValue(it) }
        }
    }

    /**
     * Get values for several keys at once. Missing keys are always loaded; stale keys are reloaded,
     * falling back to the stale values if loading fails.
     */
    inline fun <K : Any, reified T> getAll(keys: Set<K>, ttl: (T) -> Duration, valueLoader: (Set<K>) -> Map<K, T>): Map<K, T?> {
        if (keys.isEmpty()) return mapOf()

        // This makes one cache read per key; nothing here batches the reads.
        val cacheResults = keys.associateWith(this::getElement)

        val missingKeys = cacheResults.filterValues { it == null }.keys
        // A null entry counts as missing, so the non-null assertion cannot fail here.
        val stale = cacheResults.filterValues { it != null && it.stale }.mapValues { it.value!! }
        val fresh = cacheResults.filterValues { it != null && !it.stale }.mapValues { it.value!! }

        val missing = if (missingKeys.isEmpty()) mapOf() else {
            // The missing-key load is not caught, so a failure here fails the whole call, even
            // when other keys were cached. Keys missing from the loader's map are not cached.
            valueLoader(missingKeys).also {
                for ((key, computed) in it) {
                    cache.put(
                        key,
                        objectMapper.writeValueAsString(
                            CacheElement(
                                objectMapper.writeValueAsString(computed),
                                JavaTime.instant().epochSecond,
                                JavaTime.instant().plus(ttl(computed)).epochSecond
                            )
                        )
                    )
                }
            }
        }

        val staleResult = if (stale.isEmpty()) mapOf() else {
            try {
                valueLoader(stale.keys).also {
                    for ((key, computed) in it) {
                        cache.put(
                            key,
                            objectMapper.writeValueAsString(
                                CacheElement(
                                    objectMapper.writeValueAsString(computed),
                                    JavaTime.instant().epochSecond,
                                    JavaTime.instant().plus(ttl(computed)).epochSecond
                                )
                            )
                        )
                    }
                }
            } catch (e: Throwable) {
                // If reloading stale keys fails, the stale values are served instead. Unlike the
                // missing-key load above, this load's exception is swallowed.
                stale.mapValues { it.value.value?.let { objectMapper.readValue<T>(it) } }
            }
        }

        val freshResult = fresh.mapValues { it.value.value?.let { objectMapper.readValue<T>(it) } }

        // Missing, refreshed-stale and fresh results are merged in that order. A key the loader
        // did not return is absent from the result rather than mapped to null.
        return mapOf<K, T?>() + missing + staleResult + freshResult
    }

    /**
     * Store an explict value in the cache with the given key.
     * Uses the supplied TTL, if you have an instance of Ttl you should probably call that with the value instead.
     */
    inline fun <T> put(key: Any, value: T, ttl: (T) -> Duration) {
        cache.put(
            key,
            objectMapper.writeValueAsString(
                CacheElement(
                    objectMapper.writeValueAsString(value),
                    JavaTime.instant().epochSecond,
                    JavaTime.instant().plus(ttl(value)).epochSecond
                )
            )
        )
    }

}
