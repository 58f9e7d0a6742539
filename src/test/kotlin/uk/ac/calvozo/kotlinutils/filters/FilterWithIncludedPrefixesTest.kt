/*
 * Checks that FilterWithIncludedPrefixes runs the wrapped filter only when the servlet path starts
 * with one of its prefixes, while the request still reaches the chain in every case tested and
 * init and destroy are forwarded. The recording filter appends each lifecycle call to a list, and
 * the helper returns the mock chain, whose request is set only once the chain has been called.
 */
package uk.ac.calvozo.kotlinutils.filters

import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.springframework.mock.web.MockFilterChain
import org.springframework.mock.web.MockFilterConfig
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.mock.web.MockHttpServletResponse

class FilterWithIncludedPrefixesTest {
	private val calls = mutableListOf<String>()

	/**
	 * Continues the chain after recording, so a request that does pass through it still reaches
	 * the mock chain.
	 */
	private val recording = object : Filter {
		override fun init(filterConfig: FilterConfig?) {
			calls += "init"
		}

		override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
			calls += "filter"
			chain.doFilter(request, response)
		}

		override fun destroy() {
			calls += "destroy"
		}
	}

	private val filter = FilterWithIncludedPrefixes(recording, listOf("/api", "/admin"))

	private fun request(servletPath: String): MockFilterChain {
		val chain = MockFilterChain()
		filter.doFilter(MockHttpServletRequest().apply { this.servletPath = servletPath }, MockHttpServletResponse(), chain)
		return chain
	}

	@Test
	fun `the wrapped filter runs only for included prefixes and the chain goes on`() {
		filter.init(MockFilterConfig())
		assertNotNull(request("/api/users").request)
		assertEquals(listOf("init", "filter"), calls)
		assertNotNull(request("/home").request)
		// "/ap" is itself the start of "/api", so this checks the path is matched against the
		// prefix and not the other way round.
		assertNotNull(request("/ap").request)
		filter.destroy()

		// A single "filter" entry shows that "/home" and "/ap" bypassed the wrapped filter.
		assertEquals(listOf("init", "filter", "destroy"), calls)
	}
}
