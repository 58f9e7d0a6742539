/*
 * Checks that withTrustedAppsSignature adds provider id, certificate and signature headers to a
 * Fuel request in place, and that the signature covers the request URL. The test decodes the
 * headers and verifies the signature with the generated public key, rebuilding the signed text as
 * the certificate, a newline and the URL.
 */
package uk.ac.calvozo.kotlinutils.fuel

import com.github.kittinunf.fuel.Fuel
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import uk.ac.calvozo.sso.client.trusted.CurrentApplication
import uk.ac.calvozo.sso.client.trusted.TrustedApplicationUtils

class FuelExtensionsTest {
	@Test
	fun `a request is signed for its application, usercode and url`() {
		// A fresh RSA key pair each run, so verification depends on nothing stored outside the
		// test.
		val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
		val request = Fuel.get("http://localhost/api/users")

		// assertSame shows the request is changed in place and returned for chaining.
		assertSame(request, request.withTrustedAppsSignature(CurrentApplication("urn:app", keyPair), "u1234"))

		assertEquals("urn:app", request[TrustedApplicationUtils.HEADER_PROVIDER_ID].single())
		val certificate = String(Base64.getDecoder().decode(request[TrustedApplicationUtils.HEADER_CERTIFICATE].single()))
		// The usercode is the certificate's last line.
		assertTrue(certificate.endsWith("\nu1234"))
		val signature = Base64.getDecoder().decode(request[TrustedApplicationUtils.HEADER_SIGNATURE].single())
		fun verifies(url: String) = Signature.getInstance("SHA256withRSA").run {
			initVerify(keyPair.public)
			update("$certificate\n$url".toByteArray())
			verify(signature)
		}
		assertTrue(verifies("http://localhost/api/users"))
		// The same signature fails for another URL, so it is tied to the address that was signed.
		assertFalse(verifies("http://localhost/api/other"))
	}
}
