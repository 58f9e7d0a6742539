/*
 * Renders templates through FreemarkerRenderingService and reverses controller routes with
 * FreemarkerReverseRoutingFunction inside a small Spring context. The configuration loads
 * templates from the classpath templates folder and exposes the routing function to every template
 * as the shared variable route. Routes come from the controllers package named in the test
 * property, and the function reads the controller name from the request bound to the current
 * thread, so routing tests bind one first and every test unbinds afterwards.
 */
package uk.ac.calvozo.kotlinutils.freemarker

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.test.context.TestPropertySource
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig
import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.request.ServletRequestAttributes
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer

@Configuration
@Import(FreemarkerRenderingService::class, FreemarkerReverseRoutingFunction::class)
class FreemarkerConfig {
	@Bean
	fun freeMarkerConfigurer(route: FreemarkerReverseRoutingFunction) = FreeMarkerConfigurer().apply {
		setTemplateLoaderPath("classpath:/templates/")
		setFreemarkerVariables(mapOf("route" to route))
	}
}

@SpringJUnitConfig(FreemarkerConfig::class)
@TestPropertySource(properties = ["ftl.rr.base=uk.ac.calvozo.kotlinutils.freemarker.controllers"])
class FreemarkerTest {
	@Autowired
	lateinit var rendering: FreemarkerRenderingService

	@Autowired
	lateinit var route: FreemarkerReverseRoutingFunction

	/**
	 * RequestContextHolder is thread-bound, so without this reset a request bound by one test
	 * would still be seen by the next test on the same thread.
	 */
	@AfterEach
	fun unbindRequest() = RequestContextHolder.resetRequestAttributes()

	private fun bindRequest(controllerName: String?) {
		// A null name leaves the attribute unset, since a servlet request treats a null value as a
		// removal.
		val request = MockHttpServletRequest().apply { setAttribute("controller.name", controllerName) }
		RequestContextHolder.setRequestAttributes(ServletRequestAttributes(request))
	}

	@Test
	fun `a template is rendered with its model`() {
		// The trailing newline comes from the template file itself.
		assertEquals("Hello Ada!\n", rendering.processTemplate("greeting.ftl", mapOf("name" to "Ada")))
	}

	@Test
	fun `a missing template is an IllegalStateException naming it`() {
		val e = assertThrows<IllegalStateException> { rendering.processTemplate("missing.ftl", mapOf()) }
		assertEquals("Cannot locate template missing.ftl", e.message)
	}

	@Test
	fun `routes are reversed from a template within a request`() {
		bindRequest(null)
		// The three paths match UserController's show and search mappings and HomeController's
		// /edit.
		assertEquals("/users/7|/users/search?q=kotlin|/edit\n", rendering.processTemplate("routes.ftl", mapOf()))
	}

	@Test
	fun `an action without a controller takes the request's controller name`() {
		bindRequest("User")
		// The bound name "User" chooses UserController's edit over HomeController's, and 3 fills
		// its {id} path variable.
		assertEquals("/users/3/edit", route.exec(mutableListOf("edit", 3)))
	}

	@Test
	fun `a route needs an argument`() {
		assertThrows<IllegalArgumentException> { route.exec(mutableListOf()) }
		// Both an empty argument list and a null one are refused.
		assertThrows<IllegalArgumentException> { route.exec(null) }
	}
}
