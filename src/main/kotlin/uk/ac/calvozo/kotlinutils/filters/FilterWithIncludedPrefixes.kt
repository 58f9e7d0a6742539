/*
 * Wraps another servlet filter so that it runs only for HTTP requests whose servlet path starts
 * with one of the given prefixes. Any other request goes straight on to the next filter in the
 * chain. Lifecycle calls and the other Filter members are passed to the wrapped filter.
 */
package uk.ac.calvozo.kotlinutils.filters

import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest

class FilterWithIncludedPrefixes<T : Filter>(private val underlying: T, private val includedPrefixes: List<String>) :
        Filter by underlying {
    override fun init(filterConfig: FilterConfig?) {
        underlying.init(filterConfig)
    }

    override fun destroy() {
        underlying.destroy()
    }

    override fun doFilter(request: ServletRequest?, response: ServletResponse?, chain: FilterChain?) {
        if (shouldRunFilter(request)) {
            underlying.doFilter(request, response, chain)
        } else {
            chain?.doFilter(request, response)
        }
    }

    private fun shouldRunFilter(request: ServletRequest?): Boolean {
        return if (request is HttpServletRequest) {
            // An empty prefix list matches no request, while an empty-string prefix matches every
            // path.
            includedPrefixes.any { request.servletPath.startsWith(it) }
        } else {
            false
        }
    }
}
