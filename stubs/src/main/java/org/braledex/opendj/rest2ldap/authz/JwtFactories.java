/*
 * Stand-in for the maker's REST to LDAP library (org.braledex.opendj.rest2ldap.authz), which cannot
 * be had: where JSON web tokens get their keys.
 */
package org.braledex.opendj.rest2ldap.authz;

import java.time.Clock;
import java.util.List;
import java.util.stream.Collectors;

import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretStore;

/** Makes what JSON web token filters need. */
public final class JwtFactories {
    /** The clock tokens are issued and checked by. */
    public static final Clock JWT_CLOCK = Clock.systemUTC();

    private JwtFactories() {
    }

    /** Returns the provider of the store's secrets for the purposes. */
    public static JwtSecretsProvider newSecretsProvider(Clock clock, SecretStore<Secret> store, Purpose<?>... purposes) {
        return new JwtSecretsProvider(clock, store);
    }

    /** The clock and the secrets that sign and verify tokens. */
    public static final class JwtSecretsProvider {
        private final Clock clock;
        private final SecretStore<Secret> store;

        JwtSecretsProvider(Clock clock, SecretStore<Secret> store) {
            this.clock = clock;
            this.store = store;
        }

        Clock clock() {
            return clock;
        }

        /** Returns the secrets valid now for the purpose, the one to use first. */
        List<Secret> secrets(Purpose<Secret> purpose) {
            return store.getValid(purpose).getOrThrow().collect(Collectors.toList());
        }
    }
}
