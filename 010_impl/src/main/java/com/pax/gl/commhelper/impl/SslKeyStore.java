/*
 * Collects trust material and client key material for TLS connections and hands them out through
 * getters. Trust can come from a single X.509 certificate, placed under the alias "trust" in an
 * empty keystore of the platform's default type, or from a keystore stream of a given type. A
 * certificate chain can also be kept separately as an array. Client keys come either from a
 * keystore stream with its password, or from a PEM private key and a PEM certificate chain, which
 * are parsed and packed into an in-memory PKCS12 keystore. The setters return false instead of
 * throwing when parsing fails.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.util.Base64;

import com.pax.gl.commhelper.ISslKeyStore;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * for internal use only!
 */
class SslKeyStore implements ISslKeyStore {
	private KeyStore trustStore = null;
	/**
	 * Client key material; either setKeyStore overload replaces it when it succeeds.
	 */
	private KeyStore keyStore = null;
	/**
	 * Password for the entries in keyStore: either the one passed with a keystore stream or the
	 * fixed one set when a PEM pair is converted.
	 */
	private String keyStorePassword = null;
	private Context context;
	/**
	 * Kept apart from trustStore; no keystore is built from it here.
	 */
	private Certificate[] trustCertificateChain; // 使用X509证书部分

	public SslKeyStore(Context context) {
		this.context = context;
	}

	@Override
	public boolean setTrustStore(InputStream x509CertIs) {
		try {
			CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");
			Certificate certificate = certificatefactory.generateCertificate(x509CertIs);
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream initializes an empty keystore, which must happen before
			// an entry can be added.
			trustStore.load(null, null);
			trustStore.setCertificateEntry("trust", certificate);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean setTrustStore(InputStream ksIs, String ksType) {
		try {
			trustStore = KeyStore.getInstance(ksType);
			// Loaded without a password, which under the KeyStore contract skips the integrity
			// check.
			trustStore.load(ksIs, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean setKeyStore(InputStream ksIs, String ksType, String password) {
		try {
			keyStore = KeyStore.getInstance(ksType);
			// The password is remembered only after the load succeeds, so getKeyStorePassword
			// matches the store that was loaded.
			keyStore.load(ksIs, password != null ? password.toCharArray() : null);
			this.keyStorePassword = password;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public KeyStore getTrustStore() {
		return this.trustStore;
	}

	@Override
	public KeyStore getKeyStore() {
		return this.keyStore;
	}

	@Override
	public String getKeyStorePassword() {
		return this.keyStorePassword;
	}

	@Override
	public Certificate[] getTrustCertificateChain() {
		return this.trustCertificateChain;
	}

	@Override
	public boolean  setTrustCertificateChain(InputStream[] x509CertChainIs) {
		// A null or empty array clears any earlier chain and reports false.
		if (x509CertChainIs != null && x509CertChainIs.length > 0) {
			trustCertificateChain = new Certificate[x509CertChainIs.length];
			try {
				for (int i = 0; i < x509CertChainIs.length; i++) {
					CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");
					trustCertificateChain[i] = certificatefactory.generateCertificate(x509CertChainIs[i]);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			trustCertificateChain = null;
			return false;
		}
	}


	@Override
	public boolean setKeyStore(InputStream privateKeyPemIs, InputStream x509CertPemIs) {
		if(privateKeyPemIs != null && x509CertPemIs != null){
			try {
				// On a parse failure the earlier keyStore is kept and the call returns false.
				keyStore = loadKeyStorePem(privateKeyPemIs, x509CertPemIs);
			} catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | InvalidKeySpecException | IllegalArgumentException e) {
				e.printStackTrace();
				return false;
			}
			// loadKeyStorePem either returns a keystore or throws, so reaching this check after a
			// successful call means success.
			if(keyStore != null){
				return true;
			}else {
				return false;
			}
		} else {
			return false;
		}
	}



	private KeyStore createPkcs12KeyStore(PrivateKey key, X509Certificate[] cert)
			throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeySpecException {
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		// load(null) gives an empty PKCS12 store, to which the single key entry is then added.
		keystore.load(null);
		// The fixed password is also stored in keyStorePassword, so getKeyStorePassword returns
		// the password that protects this entry, replacing any password from an earlier
		// setKeyStore call.
		keyStorePassword = "123456";
		keystore.setKeyEntry("pax", key, keyStorePassword.toCharArray(), cert);
		return keystore;
	}
	private KeyStore loadKeyStorePem(InputStream privateKeyPem, InputStream certificatePem)
			throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeySpecException {

		// The chain is read in file order, so the first PEM block becomes the first certificate of
		// the entry's chain.
		X509Certificate[] cert = readCertificateChainPem(certificatePem);
		PrivateKey key = readPrivateKeyPem(privateKeyPem);

		return createPkcs12KeyStore(key, cert);
	}

	// 读取PEM格式的私钥
	private RSAPrivateKey readPrivateKeyPem(InputStream privateKeyPem)
			throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(privateKeyPem));

		String line = reader.readLine(); // Read key file header
		// Only the first line is checked for a BEGIN marker; every line up to the -----END line that
		// does not start with dashes is joined as Base64.
		if (line == null || !line.contains("BEGIN")) {
			reader.close();
			throw new IllegalArgumentException("No PRIVATE KEY found"); // Exception when incorrect file header is found
		}
		StringBuilder builder = new StringBuilder();
		// Reading stops at the END line or at end of input; with no END line, everything up to the
		// end of the stream is joined.
		while (line != null && !line.contains("-----END")) {
			if (!line.startsWith("----")) {
				builder.append(line);
			}
			line = reader.readLine(); // Read key file content
		}
		reader.close();
		// android.util.Base64 throws IllegalArgumentException on malformed text, which setKeyStore
		// catches along with the checked errors.
		byte[] bytes = android.util.Base64.decode(builder.toString(), android.util.Base64.DEFAULT);
		return parsePrivateKey(bytes);
	}


	// 读取多个证书
	private X509Certificate[] readCertificateChainPem(InputStream certificatePem)  throws IOException, CertificateException {
		// 读取PEM格式的证书链
		List<X509Certificate> result = new ArrayList<>();

		BufferedReader reader = new BufferedReader(new InputStreamReader(certificatePem));

		String line = reader.readLine(); // Read certificate file header
		// If the input contains no BEGIN line, readLine() eventually returns null and no
		// certificate is read.
		while (line != null && !line.contains("BEGIN")) {
			line = reader.readLine();
		}

		StringBuilder builder = new StringBuilder(); // Read file content
		while (line != null) {
				// Each -----END line closes one certificate, so a file with three PEM blocks gives a
				// three-element chain in file order.
				if (line.contains("-----END")) {
					byte[] bytes = android.util.Base64.decode(builder.toString(), android.util.Base64.DEFAULT); // Convert Base64-encoded content to bytes
					X509Certificate cert = parseCertificate(bytes); // Parse the certificate
					result.add(cert);
					// A new builder starts the next block, so any non-dash lines between an END
					// and the next BEGIN are joined into the next certificate.
					builder = new StringBuilder();
				}else {
					if (!line.startsWith("----")) {
						builder.append(line);
					}
				}
				line = reader.readLine(); // Read certificate file body
		}
		reader.close();
		// When no complete block is found, the result is an empty array, not null.
		return result.toArray(new X509Certificate[result.size()]);
	}


	private RSAPrivateKey parsePrivateKey(byte[] keyBytes) throws InvalidKeySpecException, NoSuchAlgorithmException {
		// Only an unencrypted PKCS#8 RSA key is accepted; a PKCS#1 body from a "BEGIN RSA PRIVATE
		// KEY" file fails here with InvalidKeySpecException.
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		return (RSAPrivateKey) factory.generatePrivate(spec);
	}

	private X509Certificate parseCertificate(byte[] certBytes) throws CertificateException {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certBytes));
	}

}
