package uk.ac.calvozo.kotlinutils.cache

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import uk.ac.calvozo.kotlinutils.helpers.JavaTime

@JsonIgnoreProperties(ignoreUnknown = true)
data class CacheElement(
	val value: String?,
	val created: Long,
	/**
	 * Tells the caller whether it should still use this value
	 * but also to try to fulfill it again, and potentially store a
	 * new value
	 */
	val softExpiry: Long
) {
	/**
	 * True once the current epoch second is past softExpiry, so softExpiry must be in epoch
	 * seconds; an equal value is not yet stale.
	 */
	val stale: Boolean
		get() = JavaTime.instant().epochSecond > softExpiry
}
