/*
 * Loads TLS material from input streams, each setter returning a boolean. Trust can come from an
 * X.509 certificate, a typed keystore or a certificate chain. Keys can come from a
 * password-protected keystore or a PEM private key with its certificate.
 */
package com.pax.gl.commhelper;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

public interface ISslKeyStore {
    boolean setTrustStore(InputStream x509CertIs);

    boolean setTrustStore(InputStream ksIs, String ksType);

    boolean setKeyStore(InputStream ksIs, String ksType, String password);

    boolean setKeyStore(InputStream privateKeyPemIs, InputStream x509CertPemIs);

    boolean setTrustCertificateChain(InputStream[] x509CertChainIs);

    KeyStore getTrustStore();

    KeyStore getKeyStore();

    String getKeyStorePassword();

    Certificate[] getTrustCertificateChain();
}
