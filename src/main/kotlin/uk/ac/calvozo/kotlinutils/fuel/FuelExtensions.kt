/*
 * Signs a Fuel request by adding the trusted-application headers, which are computed from the app,
 * the usercode and the request's current URL, so the URL must be final before this is called. Null
 * headers are skipped, and the same request is returned for chaining.
 */
package uk.ac.calvozo.kotlinutils.fuel

import com.github.kittinunf.fuel.core.Request
import uk.ac.calvozo.sso.client.trusted.CurrentApplication
import uk.ac.calvozo.sso.client.trusted.TrustedApplicationUtils

fun Request.withTrustedAppsSignature(app: CurrentApplication, usercode: String): Request {
  val headers = TrustedApplicationUtils.getRequestHeaders(app, usercode, this.url.toString())
  headers.filterNotNull().forEach { header ->
    this.header(header.name, header.value)
  }
  return this
}
