/*
 * Stand-in for the maker's secrets library (org.braledex.secrets), which cannot be had: where
 * secrets are kept.
 */
package org.braledex.secrets;

import java.util.stream.Stream;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** A store of secrets. */
public interface SecretStore<T extends Secret> {
    Class<T> getStoredType();

    /** Returns the secrets valid now for the purpose, the one to use first. */
    <S extends T> Promise<Stream<S>, NeverThrowsException> getValid(Purpose<S> purpose);

    /** Reads the secrets again, or makes new ones. */
    void refresh();
}
