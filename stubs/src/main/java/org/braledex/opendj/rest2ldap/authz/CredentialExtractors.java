/*
 * Stand-in for the maker's REST to LDAP library (org.braledex.opendj.rest2ldap.authz), which cannot
 * be had: reading the user name and password of a request.
 */
package org.braledex.opendj.rest2ldap.authz;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Function;

import org.braledex.http.protocol.Request;
import org.braledex.util.Pair;

/** Reads credentials from requests; an extractor returns null when the request carries none. */
public final class CredentialExtractors {
    private CredentialExtractors() {
    }

    /** Reads the "Authorization: Basic" header. */
    public static Function<Request, Pair<String, String>> httpBasicExtractor() {
        return request -> {
            String header = request.getHeader("Authorization");
            if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
                return null;
            }
            try {
                String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                        StandardCharsets.UTF_8);
                int colon = credentials.indexOf(':');
                return colon < 0 ? null : Pair.of(credentials.substring(0, colon), credentials.substring(colon + 1));
            } catch (IllegalArgumentException e) {
                return null;
            }
        };
    }

    /** Reads the user name and the password from the two headers. */
    public static Function<Request, Pair<String, String>> newCustomHeaderExtractor(String usernameHeader,
            String passwordHeader) {
        return request -> {
            String username = request.getHeader(usernameHeader);
            String password = request.getHeader(passwordHeader);
            return username == null || password == null ? null : Pair.of(username, password);
        };
    }
}
