package uk.ac.calvozo.kotlinutils.cache.spring

import java.lang.reflect.Method

import org.springframework.cache.interceptor.KeyGenerator

/**
 * Generates keys for methods that are guaranteed to be the same assuming the
 * same object and method are involved.
 */
class PredictableCacheKeyGenerator : KeyGenerator {
	/**
	 * Only the simple class name is used, so same-named classes in different packages produce the
	 * same keys.
	 */
	override fun generate(target: Any, method: Method, vararg params: Any?): String =
		keyForClassMethodWithArguments(target::class.java.simpleName, method.name, *params)

	companion object {
		fun keyForClassMethodWithArguments(
			className: String,
			methodName: String,
			vararg arguments: Any?
		): String {
			// Arguments contribute their toString: ("Foo", "bar", 1, null) gives "Foo.bar(1, null)".
			val argumentsString = arguments.toList().joinToString(", ") {
				it.toString() }
			return "$className.$methodName($argumentsString)"
		}
	}
}
