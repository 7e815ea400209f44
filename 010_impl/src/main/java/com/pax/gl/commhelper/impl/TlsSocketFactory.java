/*
 * Builds TLS sockets from an ISslKeyStore: the constructor turns its key store into key managers
 * for client authentication and its trust store or trusted certificate chain into trust managers,
 * then initialises one SSLContext with both. Both createSocket methods take sockets from that
 * context, apply any configured cipher suites and, on API 23 and below, set the SNI host name; the
 * layered variant also runs the handshake and the host name check before returning. Static helpers
 * check that each certificate in an array is signed by the next, reorder an array that fails that
 * check, and put a single certificate into an in-memory trust store. On API 24 and above the trust
 * manager wraps the platform one and, when that check fails, retries with the server chain
 * extended by the trusted issuers.
 */
package com.pax.gl.commhelper.impl;

import androidx.annotation.NonNull;

import com.pax.gl.commhelper.ISslKeyStore;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

class TlsSocketFactory extends SSLSocketFactory {
    private static final String TAG = TlsSocketFactory.class.getSimpleName();
    /**
     * Used only by the no-argument createSocket; it stays null unless the host constructor was
     * used.
     */
    private String hostName;
    /**
     * Initialised in the constructor; every socket made by the overrides below comes from this
     * context.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");
    /**
     * Null or empty keeps the provider's default cipher suites.
     */
    private String[] cipherSuites;

    public TlsSocketFactory(@NonNull ISslKeyStore sslkeyStore, String host) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, CertificateException, IOException,
            CommException {
        this(sslkeyStore);
        hostName = host;
    }

    public TlsSocketFactory(@NonNull ISslKeyStore sslkeyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, CertificateException, IOException,
            CommException {
        // The parent gets the same key store, password and trust store, with null passed for any
        // missing part.
        super(sslkeyStore != null ? sslkeyStore.getKeyStore() : null, sslkeyStore != null ? sslkeyStore.getKeyStorePassword() : null, sslkeyStore != null ? sslkeyStore.getTrustStore() : null);

        // Rejects a null store or one that supplies none of the three sources; for example, a
        // store holding only a two-certificate trust chain passes.
        if (sslkeyStore == null || (sslkeyStore.getTrustStore() == null && sslkeyStore.getKeyStore() == null && (sslkeyStore.getTrustCertificateChain() == null || sslkeyStore.getTrustCertificateChain().length == 0))) {
            String errorMsg = "sslkeyStore cannot be null. TrustStore,KeyStore and CertificateChain cannot be null at the same time !";
            GLCommDebug.e(TAG, errorMsg);
            throw new CommException(CommException.ERR_SSL, errorMsg);
        }

        KeyStore keyStore = sslkeyStore.getKeyStore();
        KeyStore trustStore = sslkeyStore.getTrustStore();

        // A non-empty trust chain replaces the trust store returned by getTrustStore.
        if (sslkeyStore.getTrustCertificateChain() != null && sslkeyStore.getTrustCertificateChain().length > 0) {
            GLCommDebug.d(TAG, "use puk certchain");
            trustStore = buildTrustStore(sslkeyStore.getTrustCertificateChain());
        }

        // The key manager is passed to the context only when a key store exists; a null password
        // becomes a null char array.
        KeyManagerFactory keyManager = KeyManagerFactory.getInstance("X509");
        boolean isKm = false;
        if (keyStore != null) {
            GLCommDebug.d(TAG, "get key manager - server verify client");
            keyManager.init(sslkeyStore.getKeyStore(), sslkeyStore.getKeyStorePassword() != null ? sslkeyStore.getKeyStorePassword().toCharArray() : null);
            isKm = true;
        }

        // Null key managers mean no client certificate is offered; null trust managers make
        // SSLContext.init use the installed default trust managers; a null random source selects
        // the default.
        sslContext.init(isKm ? keyManager.getKeyManagers() : null, createTrustManagers(trustStore), null);
    }

    public TlsSocketFactory(@NonNull ISslKeyStore sslkeyStore, String[] cipherSuites) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, CertificateException,
            IOException, CommException {
        this(sslkeyStore);
        this.cipherSuites = cipherSuites;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        GLCommDebug.w(TAG, "current api version=" + currentapiVersion);
        Socket socket0;
        // Above KitKat the socket is used as created; otherwise it goes through adaptSocket, which
        // returns it unchanged.
        if (currentapiVersion > android.os.Build.VERSION_CODES.KITKAT) {
            socket0 = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        } else {
            socket0 = adaptSocket(sslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
        }
        // Enabled cipher suites must be set before the handshake below starts, or they would not
        // apply to it.
        applyCipherSuites(socket0, cipherSuites);
        // Uses the host argument rather than the hostName field.
        setSocketHostname(socket0, host);
        // As in the base factory, the layered socket's certificate must match the host name.
        ((SSLSocket) socket0).startHandshake();
        // Throws when the server certificate does not match host, so no socket is returned in that
        // case.
        getHostnameVerifier().verify(host, (SSLSocket) socket0);
        return socket0;
    }

    @Override
    public Socket createSocket() throws IOException {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        GLCommDebug.w(TAG, "current api version=" + currentapiVersion);
        Socket socket0;
        if (currentapiVersion > android.os.Build.VERSION_CODES.KITKAT) {
            socket0 = sslContext.getSocketFactory().createSocket();
        } else {
            socket0 = adaptSocket(sslContext.getSocketFactory().createSocket());
        }

        applyCipherSuites(socket0, cipherSuites);
        return setSocketHostname(socket0, hostName);
    }

    /**
     * Returns its argument unchanged; the pre-KitKat branches of both createSocket methods go
     * through it.
     */
    static Socket adaptSocket(Socket socket) {
        return socket;
    }

    /**
     * 获取TrustManagers。验证SSL证书
     */
    static TrustManager[] createTrustManagers(KeyStore trustStore) throws NoSuchAlgorithmException, KeyStoreException {
        // A null trust store yields a null array, which leaves the choice of default trust
        // managers to SSLContext.init.
        TrustManager[] trustManager = null;

        if (trustStore == null) {
            GLCommDebug.w(TAG, "trustStore == null");
            trustManager = null;
        } else {
            GLCommDebug.d(TAG, "get trust manager - client verify server");
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            GLCommDebug.d(TAG, "current api version=" + currentapiVersion);

            // Below API 24 the platform X509 trust managers are used directly; from 24 on they are
            // wrapped so that a failed check can be retried with an extended chain.
            if (currentapiVersion < 24) {
                GLCommDebug.d(TAG, "api version < 24 - get trust manager from cert");
                // 获得系统定义的X509信任管理器，并用给定的TrustStore初始化
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
                trustManagerFactory.init(trustStore);
                trustManager = trustManagerFactory.getTrustManagers();
            } else {
                GLCommDebug.w(TAG, "api version >= 24, get trust manager from EasyX509TrustManager");
                trustManager = new TrustManager[]{new EasyX509TrustManager(trustStore)};
            }
        }
        return trustManager;
    }

    static class EasyX509TrustManager implements X509TrustManager {
        /** 实际使用的X509TrustManager */
        private X509TrustManager delegate = null;

        public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
            // Uses the platform's default algorithm and keeps only the first manager, cast to
            // X509TrustManager.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keystore);

            TrustManager[] trustmanagers = factory.getTrustManagers();
            if (trustmanagers.length == 0) {
                throw new NoSuchAlgorithmException("no trust manager found");
            }
            this.delegate = (X509TrustManager) trustmanagers[0];
        }

        /**
         * 检查客户端证书，交给实际使用的X509TrustManager验证
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            GLCommDebug.d(TAG, "call checkClientTrusted");
            delegate.checkClientTrusted(chain, authType);
        }

        /**
         * 检查服务器端证书，
         * 标准验证失败时，将服务器证书与受信任证书拼接成证书链后逐级验证签名及有效期，
         * 再以标准验证检查拼接后的证书链
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                GLCommDebug.d(TAG, "standard trust manager verify");
                delegate.checkServerTrusted(chain, authType);
                GLCommDebug.d(TAG, "standard trust manager verify success");
            } catch (CertificateException exp) {
                GLCommDebug.w(TAG, "standard trust manager verify fail, try self verify...");
                // The accepted issuers come from the trust store that the delegate was built from.
                X509Certificate[] acceptedIssuers = delegate.getAcceptedIssuers();
                if ((acceptedIssuers == null || acceptedIssuers != null && acceptedIssuers.length == 0)) {
                    GLCommDebug.w(TAG, "no client certificates!");
                    throw new CertificateException("no client certificates!");
                }

                if (chain == null || (chain != null && chain.length == 0)) {
                    GLCommDebug.w(TAG, "no server certificates!");
                    throw new CertificateException("no server certificates!");
                }

                // Example: the server sends [leaf, intermediate] and the store trusts root, giving
                // [leaf, intermediate, root], so the leaf is checked against the intermediate and
                // the intermediate against root.
                X509Certificate[] chainCertificates = new X509Certificate[chain.length + acceptedIssuers.length];

                GLCommDebug.d(TAG, "clientCertificates length = " + acceptedIssuers.length);
                GLCommDebug.d(TAG, "server certificates length = " + chain.length);

                System.arraycopy(chain, 0, chainCertificates, 0, chain.length);
                System.arraycopy(acceptedIssuers, 0, chainCertificates, chain.length, acceptedIssuers.length);
                if (!verifyCertChain(chainCertificates)) {
                    //origional certchain verify fail, try resort certchain then verify again
                    sortCertChain(chainCertificates);
                    if (!verifyCertChain(chainCertificates)) {
                        // The first exception is rethrown, so callers see why the standard check
                        // failed rather than why the fallback failed.
                        throw exp;
                    }
                }
                try {
                    // Signatures and dates alone don't make a chain valid: CA constraints and key usage are checked too.
                    delegate.checkServerTrusted(chainCertificates, authType);
                } catch (CertificateException e) {
                    throw exp;
                }
                GLCommDebug.d(TAG, "self verify success");
            }
        }

        /**
         * 返回受信任的X509证书数组
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            GLCommDebug.d(TAG, "getAcceptedIssuers");
            return this.delegate.getAcceptedIssuers();
        }
    }

    /**
     * 根据输入构造TrustStore
     */
    static KeyStore buildTrustStore(java.security.cert.Certificate[] certificates) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException {
        // Example: [root, leaf] fails the check because root is not signed by leaf; sorting swaps
        // it to [leaf, root], which passes, and then only certificates[0], the leaf, goes into the
        // trust store. The array passed in is reordered in place.
        KeyStore keyStore = null;
        if (certificates == null || (certificates != null && certificates.length == 0)) {
            GLCommDebug.w(TAG, "no certificate, return null ");
            return keyStore;
        }

        GLCommDebug.d(TAG, "verify Input CertChain, certInputStreams length = " + certificates.length);
        if (!verifyCertChain(certificates)) {
            sortCertChain(certificates);
            if (verifyCertChain(certificates)) {
                GLCommDebug.d(TAG, "##verify Input CertChain success");
            } else {
                GLCommDebug.e(TAG, "verify Input CertChain fail");
                throw new CertificateException();
            }
        } else {
            GLCommDebug.d(TAG, "#verify Input CertChain success");
        }

        keyStore = createTrustStore(certificates[0]);
        return keyStore;
    }

    /**
     * 根据证书构造TrustStore
     */
    static KeyStore createTrustStore(java.security.cert.Certificate certificate) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // An in-memory store must be loaded with null before entries can be added; the certificate
        // is stored under the alias "trust".
        KeyStore trustKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustKeyStore.load(null, null);
        trustKeyStore.setCertificateEntry("trust", certificate);
        return trustKeyStore;
    }

    /**
     * 循环验证证书链
     *
     * @param certs 证书数组
     * @return 若数组为空：返回true；若数组至少有一个证书且验证成功：返回true；若数组至少包含两个证书且有一次验证失败：返回false
     */
    static boolean verifyCertChain(java.security.cert.Certificate[] certs) {
        GLCommDebug.d(TAG, "verifyCertChain...");
        // A null array, a single certificate or an empty array returns true; a single certificate
        // gets no validity check.
        if (certs == null || (certs != null && certs.length == 1)) {
            return true;
        }

        // Each certificate is checked against the next one, so the last certificate is never
        // checked against any issuer.
        for (int i = 0; i < certs.length - 1; i++) {
            GLCommDebug.d(TAG, "[verify " + i + " and " + (i + 1) + "]");
            if (!verifyIssuer(certs[i], certs[i + 1])) {
                GLCommDebug.e(TAG, "verify fail");
                return false;
            }
        }
        return true;
    }

    /**
     * Each pass swaps adjacent pairs whose left certificate does not verify against its right
     * neighbour; size-1 passes are made, and callers recheck the result with verifyCertChain.
     */
    static void sortCertChain(java.security.cert.Certificate[] certs) {
        GLCommDebug.d(TAG, "resort cert chain");
        java.security.cert.Certificate temp;
        int size = certs.length;
        for (int i = 0; i < size - 1; i++) {
            for (int j = 0; j < size - 1 - i; j++) {
                if (!verifyIssuer(certs[j], certs[j + 1])) {
                    temp = certs[j];
                    certs[j] = certs[j + 1];
                    certs[j + 1] = temp;
                }
            }
        }
    }

    /**
     * 验证证书是否有签发者及有效
     */
    static boolean verifyIssuer(java.security.cert.Certificate cert, java.security.cert.Certificate signCert) {
        // Both certificates must be valid now, and cert's signature must verify with signCert's
        // public key; any caught failure, expiry included, returns false instead of throwing.
        try {
            ((X509Certificate) cert).checkValidity();
            ((X509Certificate) signCert).checkValidity();
            cert.verify(signCert.getPublicKey());
            return true;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On API 23 and below, sets the SNI host name on the socket through reflection.
     */
    static Socket setSocketHostname(Socket socket, String host) {
        // From API 24 on nothing is done; otherwise a public setHostname(String) is looked up on
        // the socket's class, and if it is missing or fails, the error is printed and the socket
        // is returned unchanged.
        if (android.os.Build.VERSION.SDK_INT <= 23) {

            try {
                Method setHostNameMethod = socket.getClass().getMethod("setHostname", String.class);
                setHostNameMethod.invoke(socket, host);
                GLCommDebug.d(TAG, "setHostNameMethod end");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return socket;
    }

    static void applyCipherSuites(Socket socket, String[] cipherSuites) {
        // Only applies to an SSLSocket with a non-empty list; setEnabledCipherSuites throws
        // IllegalArgumentException for suite names the socket does not support.
        if (cipherSuites != null && cipherSuites.length > 0) {
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).setEnabledCipherSuites(cipherSuites);
                GLCommDebug.d(TAG, "setEnabledCipherSuites");
            }
        }
    }
}
