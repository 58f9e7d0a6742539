/*
 * Starts a Spring context and uses the library from main. ExampleConfig supplies a cache manager,
 * a Jackson mapper, a FreeMarker configuration and a rendering service, alongside the imported
 * VariableTtlCacheSpringConfig. main reads one key twice through a counting loader, prints some
 * date and time helpers, and renders a template with a date and the current time.
 */
package uk.ac.calvozo.kotlinutils.example

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.time.Duration
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfig
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer
import uk.ac.calvozo.kotlinutils.cache.VariableTtlCacheFactory
import uk.ac.calvozo.kotlinutils.cache.VariableTtlCacheSpringConfig
import uk.ac.calvozo.kotlinutils.cache.spring.WarwickCacheManager
import uk.ac.calvozo.kotlinutils.datetimes.*
import uk.ac.calvozo.kotlinutils.freemarker.FreemarkerRenderingService
import uk.ac.calvozo.kotlinutils.helpers.JavaTime
import uk.ac.calvozo.util.cache.Caches.CacheStrategy

@Configuration
@Import(VariableTtlCacheSpringConfig::class)
class ExampleConfig {
	@Bean
	fun cacheManager() = WarwickCacheManager(CacheStrategy.MemcachedBacked, Duration.ofMinutes(15), hashMapOf(), 1000L)

	@Bean
	fun objectMapper() = jacksonObjectMapper()

	@Bean
	fun freeMarkerConfigurer() = FreeMarkerConfigurer().apply {
		// The file: prefix resolves against the working directory, so the example has to run from
		// the directory that holds example/.
		setTemplateLoaderPath("file:example/templates/")
		// These are registered as shared variables, so any template loaded from this path can call
		// formatUkDate and formatDate as functions.
		setFreemarkerVariables(mapOf("formatUkDate" to JavaTime.formatUkDate, "formatDate" to JavaTime.formatDateFn))
	}

	@Bean
	fun renderingService(config: FreeMarkerConfig) = FreemarkerRenderingService(config)
}

fun main() {
	// use closes the context when the block ends, even when a step throws.
	AnnotationConfigApplicationContext(ExampleConfig::class.java).use { context ->
		val cache = context.getBean(VariableTtlCacheFactory::class.java).getCache("example")
		var loads = 0
		// The loader runs only when the key is absent, so with an empty cache the second pass is a
		// hit and loads ends at 1.
		repeat(2) { println("cached value: " + cache.get("answer") { loads++; "forty-two" }) }
		println("loaded $loads time(s)")

		println("90 minutes is ${90.minutes.inHours} hour(s), 2 weeks is ${2.weeks.inDays} days")
		println("hours from 29 to 30 March 2020 in this clock's zone: ${hoursBetweenDates(29 mar 2020 and (30 mar 2020))}")
		println("today ${today()}, yesterday ${yesterday()}, this Monday ${thisMonday()}, last day of the month ${lastDayThisMonth()}")
		// toPrettyString gives text shaped like "Mon 01 Jun 2020, 13:00".
		println("half past 9 tomorrow: ${halfPast(9).tomorrow().toPrettyString()}")

		val rendered = context.getBean(FreemarkerRenderingService::class.java)
			.processTemplate("example.ftl", mapOf("day" to (29 feb 2020), "now" to localNow()))
		println(rendered)
	}
}
