/*
 * Stand-in for the maker's security library (org.braledex.opendj.security), which cannot be had:
 * a deployment ID. The ID is a string of at least 16 letters and digits; together with its
 * password it seeds every key it derives, so all servers set up with the same ID and password
 * hold the same CA and the same master key. Certificates are built with BouncyCastle.
 */
package org.braledex.opendj.security;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.KeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.util.Pair;

/** A deployment ID opened with its password: the source of a deployment's CA and master key. */
public final class DeploymentId {
    private static final Pattern FORMAT = Pattern.compile("[A-Za-z0-9]{16,}");
    /** The derived certificates have fixed dates, so that every server derives the same ones. */
    private static final Date CA_NOT_BEFORE = Date.from(Instant.parse("2020-01-01T00:00:00Z"));
    private static final Date CA_NOT_AFTER = Date.from(Instant.parse("2070-01-01T00:00:00Z"));
    private static final Duration SSL_VALIDITY = Duration.ofDays(365);

    private final byte[] seed;
    private final Pair<PrivateKey, X509Certificate> caKeyPair;

    private DeploymentId(final byte[] seed) throws GeneralSecurityException {
        this.seed = seed;
        this.caKeyPair = derivedSelfSigned("ca", "CN=Deployment CA", true);
    }

    /**
     * Opens a deployment ID with its password.
     *
     * @param id the deployment ID
     * @param password the deployment ID password
     * @param warnings receives what the user should know about the deployment ID
     * @return the opened deployment ID
     * @throws DecodeException if the ID is not a deployment ID
     * @throws NoSuchProviderException if the JVM lacks the algorithms that the keys need
     */
    public static DeploymentId valueOf(final String id, final char[] password,
            final Consumer<LocalizableMessage> warnings) throws DecodeException, NoSuchProviderException {
        if (id == null || !FORMAT.matcher(id).matches()) {
            throw new DecodeException(LocalizableMessage.raw(
                    "'%s' is not a deployment ID: it must hold at least 16 letters and digits", id), null);
        }
        try {
            final KeySpec spec = new PBEKeySpec(password, id.getBytes(UTF_8), 10_000, 256);
            final byte[] seed = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new DeploymentId(seed);
        } catch (final GeneralSecurityException e) {
            throw new NoSuchProviderException(e.toString());
        }
    }

    /** Returns the master key pair shared by the servers of the deployment. */
    public Pair<PrivateKey, X509Certificate> getMasterKeyPair() {
        try {
            return derivedSelfSigned("master-key", "CN=Master key", false);
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns the certificate of the deployment's CA. */
    public X509Certificate getRootCaCertificate() {
        return caKeyPair.getSecond();
    }

    /**
     * Issues a new TLS key pair signed by the deployment's CA.
     *
     * @param subject the subject of the certificate
     * @param dnsNames the host names the certificate is valid for
     * @return the private key and its certificate
     */
    public Pair<PrivateKey, X509Certificate> generateSslKeyPair(final Dn subject, final Collection<String> dnsNames) {
        try {
            final KeyPair keyPair = newKeyPair(new SecureRandom());
            final Instant now = Instant.now();
            final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(getRootCaCertificate(),
                    new BigInteger(64, new SecureRandom()), Date.from(now.minus(Duration.ofDays(1))),
                    Date.from(now.plus(SSL_VALIDITY)), new X500Principal(subject.toString()), keyPair.getPublic())
                    .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(dnsNames.stream()
                            .map(name -> new GeneralName(GeneralName.dNSName, name)).toArray(GeneralName[]::new)))
                    .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(
                            new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth }));
            return Pair.of(keyPair.getPrivate(), sign(builder, caKeyPair.getFirst()));
        } catch (final GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Pair<PrivateKey, X509Certificate> derivedSelfSigned(final String purpose, final String subject,
            final boolean ca) throws GeneralSecurityException {
        final SecureRandom random = derivedRandom(purpose);
        final KeyPair keyPair = newKeyPair(random);
        final X500Name name = new X500Name(subject);
        try {
            final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                    new BigInteger(64, random), CA_NOT_BEFORE, CA_NOT_AFTER, name, keyPair.getPublic())
                    .addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
            if (ca) {
                builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            }
            return Pair.of(keyPair.getPrivate(), sign(builder, keyPair.getPrivate()));
        } catch (final IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /** The same seed and purpose always give the same sequence of bytes. */
    private SecureRandom derivedRandom(final String purpose) {
        final DigestRandomGenerator generator = new DigestRandomGenerator(new SHA256Digest());
        generator.addSeedMaterial(seed);
        generator.addSeedMaterial(purpose.getBytes(UTF_8));
        return new SecureRandom() {
            private static final long serialVersionUID = 1L;

            @Override
            public void nextBytes(final byte[] bytes) {
                generator.nextBytes(bytes);
            }
        };
    }

    private static KeyPair newKeyPair(final SecureRandom random) throws GeneralSecurityException {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        return generator.generateKeyPair();
    }

    private static X509Certificate sign(final X509v3CertificateBuilder builder, final PrivateKey issuerKey)
            throws GeneralSecurityException {
        try {
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
        } catch (final OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }
}
