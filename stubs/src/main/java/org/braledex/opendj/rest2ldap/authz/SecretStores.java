/*
 * Stand-in for the maker's REST to LDAP library (org.braledex.opendj.rest2ldap.authz), which cannot
 * be had: stores of generated secret keys.
 */
package org.braledex.opendj.rest2ldap.authz;

import java.security.Key;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretStore;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/** Secret stores. */
public final class SecretStores {
    private SecretStores() {
    }

    /** Makes secret keys. */
    @FunctionalInterface
    public interface SecretKeyGenerator<K extends Key> {
        K generateKey();
    }

    /**
     * Keeps keys made by a generator: the newest signs, and every key made verifies. A refresh
     * makes a new key.
     */
    public static final class SecretKeyStore implements SecretStore<Secret> {
        private final Clock clock;
        private final SecretKeyGenerator<?> generator;
        private final Set<Purpose<?>> purposes;
        private final List<Key> keys = new ArrayList<>();

        public SecretKeyStore(Clock clock, SecretKeyGenerator<?> generator, Purpose<?>... purposes) {
            this.clock = clock;
            this.generator = generator;
            this.purposes = Set.of(purposes);
            refresh();
        }

        @Override
        public Class<Secret> getStoredType() {
            return Secret.class;
        }

        @Override
        public synchronized <S extends Secret> Promise<Stream<S>, NeverThrowsException> getValid(Purpose<S> purpose) {
            List<S> secrets = new ArrayList<>();
            if (purposes.contains(purpose)) {
                for (int i = keys.size() - 1; i >= (purpose == Purpose.SIGN ? keys.size() - 1 : 0); i--) {
                    try {
                        secrets.add(new SecretBuilder().secretKey(keys.get(i)).clock(clock).build(purpose));
                    } catch (NoSuchSecretException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return Promises.newResultPromise(secrets.stream());
        }

        @Override
        public synchronized void refresh() {
            keys.add(generator.generateKey());
        }
    }
}
