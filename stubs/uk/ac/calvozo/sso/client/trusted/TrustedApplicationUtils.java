// Stand-in for the maker's sign-in service client, which no registry serves: computes the headers
// that sign a request for an application and usercode, with no server behind them. The certificate
// is Base64 of "time\nusercode"; the signature is SHA256withRSA over "time\nusercode\nurl" with the
// application's private key, in Base64.
package uk.ac.calvozo.sso.client.trusted;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import uk.ac.calvozo.util.core.DateTimeUtils;

public final class TrustedApplicationUtils {
    public static final String HEADER_PROVIDER_ID = "X-Trusted-App-ProviderID";
    public static final String HEADER_CERTIFICATE = "X-Trusted-App-Cert";
    public static final String HEADER_SIGNATURE = "X-Trusted-App-Signature";

    private TrustedApplicationUtils() {
    }

    public static List<Header> getRequestHeaders(CurrentApplication app, String usercode, String url) {
        String certificate = DateTimeUtils.CLOCK_IMPLEMENTATION.millis() + "\n" + usercode;
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(app.getKeyPair().getPrivate());
            signature.update((certificate + "\n" + url).getBytes(StandardCharsets.UTF_8));
            Base64.Encoder base64 = Base64.getEncoder();
            return Arrays.asList(
                new Header(HEADER_PROVIDER_ID, app.getProviderId()),
                new Header(HEADER_CERTIFICATE, base64.encodeToString(certificate.getBytes(StandardCharsets.UTF_8))),
                new Header(HEADER_SIGNATURE, base64.encodeToString(signature.sign()))
            );
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot sign the request", e);
        }
    }

    public static final class Header {
        private final String name;
        private final String value;

        Header(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
