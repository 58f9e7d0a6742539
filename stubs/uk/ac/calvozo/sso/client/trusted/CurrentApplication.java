// Stand-in for the maker's sign-in service client, which no registry serves: the calling
// application, named by its provider id, with the key pair it signs requests with.
package uk.ac.calvozo.sso.client.trusted;

import java.security.KeyPair;

public class CurrentApplication {
    private final String providerId;
    private final KeyPair keyPair;

    public CurrentApplication(String providerId, KeyPair keyPair) {
        this.providerId = providerId;
        this.keyPair = keyPair;
    }

    public String getProviderId() {
        return providerId;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }
}
