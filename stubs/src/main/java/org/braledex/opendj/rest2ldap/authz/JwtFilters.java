/*
 * Stand-in for the maker's REST to LDAP library (org.braledex.opendj.rest2ldap.authz), which cannot
 * be had: filters issuing and accepting JSON web tokens. Signing and verifying are handed on to
 * Nimbus JOSE+JWT.
 */
package org.braledex.opendj.rest2ldap.authz;

import java.security.Key;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import com.braledex.opendj.util.JsonUtils;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import org.braledex.http.protocol.Response;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.services.context.SecurityContext;
import org.braledex.util.promise.Promises;

/** JSON web token filters. */
public final class JwtFilters {
    private JwtFilters() {
    }

    /**
     * Returns the filter of "POST .../dc=com/dc=example/uid=user?_action=authenticate": the next
     * handler checks the password (in a JwtSigningContext naming the user of the path), and a
     * response 200 gets a token for that user, valid for the period: {"access_token": token}.
     */
    public static ConditionalFilters.ConditionalFilter newJwtAuthenticationFilter(
            JwtFactories.JwtSecretsProvider secretsProvider, JwsAlgorithm algorithm, Duration validity, Schema schema) {
        return ConditionalFilters.newConditionalFilter((context, request, next) -> {
            String dn;
            try {
                dn = JsonUtils.dnFromJson(Arrays.stream(request.getUri().getPath().split("/"))
                        .filter(rdn -> rdn.contains("=")).collect(Collectors.joining("/")), schema).toString();
            } catch (RuntimeException e) {
                return Authorization.unauthorized(e);
            }
            Response response = next.handle(new JwtSigningContext(context, dn), request).getOrThrow();
            if (response.getStatus() == 200) {
                try {
                    Instant now = secretsProvider.clock().instant();
                    SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.parse(algorithm.name())),
                            new JWTClaimsSet.Builder().subject(dn).issueTime(Date.from(now))
                                    .expirationTime(Date.from(now.plus(validity))).build());
                    jwt.sign(signer(secretsProvider.secrets(Purpose.SIGN).get(0).getSigningKey()));
                    response.setEntity(Map.of("access_token", jwt.serialize(), "token_type", "Bearer",
                            "expires_in", validity.getSeconds()));
                } catch (JOSEException | RuntimeException e) {
                    return Authorization.unauthorized(e);
                }
            }
            return Promises.newResultPromise(response);
        }, (context, request) -> "POST".equals(request.getMethod()) && request.getUri().getQuery() != null
                && request.getUri().getQuery().contains("_action=authenticate"));
    }

    /**
     * Returns the filter of requests with "Authorization: Bearer token": a token signed by one of
     * the provider's keys and not expired passes, in a security context whose "dn" is its subject.
     */
    public static ConditionalFilters.ConditionalFilter newJwtAuthorizationFilter(
            JwtFactories.JwtSecretsProvider secretsProvider, Schema schema) {
        return ConditionalFilters.newConditionalFilter((context, request, next) -> {
            try {
                SignedJWT jwt = SignedJWT.parse(request.getHeader("Authorization").substring(7).trim());
                for (Secret secret : secretsProvider.secrets(Purpose.VERIFY)) {
                    Date expiry = jwt.getJWTClaimsSet().getExpirationTime();
                    if (jwt.verify(new DefaultJWSVerifierFactory().createJWSVerifier(jwt.getHeader(),
                            secret.getVerificationKey())) && expiry != null
                            && expiry.toInstant().isAfter(secretsProvider.clock().instant())) {
                        String dn = jwt.getJWTClaimsSet().getSubject();
                        return next.handle(new SecurityContext(context, dn, Map.of("dn", dn)), request);
                    }
                }
                return Authorization.unauthorized(new IllegalArgumentException("The token is not valid"));
            } catch (ParseException | JOSEException e) {
                return Authorization.unauthorized(e);
            }
        }, (context, request) -> request.getHeader("Authorization") != null
                && request.getHeader("Authorization").regionMatches(true, 0, "Bearer ", 0, 7));
    }

    private static JWSSigner signer(Key key) throws JOSEException {
        if (key instanceof SecretKey) {
            return new MACSigner((SecretKey) key);
        }
        return key instanceof ECPrivateKey ? new ECDSASigner((ECPrivateKey) key) : new RSASSASigner((PrivateKey) key);
    }
}
