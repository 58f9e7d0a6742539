/*
 * Supplies lambdas that choose a cache duration depending on whether the result is null.
 */
package uk.ac.calvozo.kotlinutils.cache

import java.time.Duration

object Ttl {
	fun nullableStrategy(nonNull: Duration, isNull: Duration) = { result: Any? ->
		if (result != null) nonNull else isNull
	}

	/**
	 * Non-null results live 20 minutes and null results live 5 minutes.
	 */
	fun default() = nullableStrategy(Duration.ofMinutes(20), Duration.ofMinutes(5))
	fun longerDefault() = nullableStrategy(Duration.ofDays(1), Duration.ofMinutes(30))
}
