/*
 * Runs the parent's GET and POST flow over HttpsURLConnection, with a socket factory built fresh
 * for each request from the ISslKeyStore. createSslSocketFactory sets up a TLSv1.2 context, with
 * client authentication when a key store is present and server verification only otherwise. The
 * inner ContextSocketFactory post-processes every socket that context makes: it adapts the socket
 * on older Android versions, applies the chosen cipher suites and sets the hostname. The host and
 * connection fields are overwritten by each request and read later by the factory and by
 * getSupportedCipherSuites.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.pax.gl.commhelper.IHttpResponse;
import com.pax.gl.commhelper.IHttpsURLConnection;
import com.pax.gl.commhelper.ISslKeyStore;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

class HttpsUrlConnectionClient extends HttpUrlConnectionClient implements IHttpsURLConnection {

    private static final String TAG = HttpsUrlConnectionClient.class.getSimpleName();
    private ISslKeyStore keyStore;
    private HostnameVerifier hostnameVerifier;
    private String[] cipherSuites;
    /**
     * Set from the most recent URL; the inner factory reads it when it creates sockets, not when
     * it is built.
     */
    private String host;
    /**
     * The last connection opened, kept only so getSupportedCipherSuites can query its socket
     * factory.
     */
    private HttpsURLConnection connection;

    public HttpsUrlConnectionClient(Context context, @NonNull ISslKeyStore keyStore) {
        super(context);
        this.keyStore = keyStore;
    }

    @Override
    public IHttpResponse get(String urlPath, String params) throws CommException {

        if (params != null) {
            urlPath = urlPath + "?" + params;
        }

        // openConnection casts to HttpsURLConnection, so a non-https URL fails there and is
        // reported as ERR_SSL.
        HttpsURLConnection conn = openConnection(urlPath);
        // Stored before configuring, so the connection is kept even if connecting or reading fails
        // afterwards.
        this.connection = conn;
        configureGet(conn);
        return readResponse(conn);
    }

    @Override
    public IHttpResponse post(String urlPath, byte[] data) throws CommException {

        HttpsURLConnection conn = openConnection(urlPath);
        this.connection = conn;
        configurePost(conn, data);
        return readResponse(conn);
    }


    private HttpsURLConnection openConnection(String urlPath) throws CommException {
        SSLSocketFactory socketFactory;
        HttpsURLConnection conn;

        try {
            // The key store is read again on every request, so a new context and factory are built
            // for each get or post.
            socketFactory = createSslSocketFactory(keyStore);
            URL url = new URL(urlPath);
            host = url.getHost();
            conn = (HttpsURLConnection) url.openConnection();
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure in this block, including a malformed URL, is reported as ERR_SSL.
            throw new CommException(CommException.ERR_SSL, e.getCause());
        }

        conn.setSSLSocketFactory(socketFactory);

        // A verifier set through setHostnameVerifier applies to all later requests; otherwise the
        // platform default is used.
        if (hostnameVerifier == null) {
            conn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } else {
            conn.setHostnameVerifier(hostnameVerifier);
        }
        return conn;
    }

    /**
     * Delegates each call to the context's own factory. As an inner class it reads the outer
     * cipherSuites and host at socket creation, so values set after the factory was built still
     * apply.
     */
    class ContextSocketFactory extends SSLSocketFactory {

        SSLContext sslContext;

        ContextSocketFactory(SSLContext sslContext) {
            this.sslContext = sslContext;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return sslContext.getSocketFactory().getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return sslContext.getSocketFactory().getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            Socket socket0;

            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            GLCommDebug.w(TAG, "current api version=" + currentapiVersion);
            // KITKAT is API 19, so only API 20 and above use the context's socket directly; API 19
            // and below pass it through TlsSocketFactory.adaptSocket.
            if (currentapiVersion > android.os.Build.VERSION_CODES.KITKAT) {
                socket0 = sslContext.getSocketFactory().createSocket(s, host, port, autoClose);

            } else {
                socket0 = TlsSocketFactory.adaptSocket(sslContext.getSocketFactory().createSocket(s, host, port, autoClose));
            }

            // Applied to every socket after it is created, whichever branch made it; a null
            // cipherSuites is passed through as it is.
            TlsSocketFactory.applyCipherSuites(socket0, cipherSuites);
            // The hostname comes from the URL opened last, not from the host argument of this
            // method.
            return TlsSocketFactory.setSocketHostname(socket0, HttpsUrlConnectionClient.this.host);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            Socket socket0;
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            GLCommDebug.w(TAG, "current api version=" + currentapiVersion);
            if (currentapiVersion > android.os.Build.VERSION_CODES.KITKAT) {
                socket0 = sslContext.getSocketFactory().createSocket(host, port);

            } else {
                socket0 = TlsSocketFactory.adaptSocket(sslContext.getSocketFactory().createSocket(host, port));
            }
            TlsSocketFactory.applyCipherSuites(socket0, cipherSuites);
            return TlsSocketFactory.setSocketHostname(socket0, HttpsUrlConnectionClient.this.host);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
            Socket socket0;
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            GLCommDebug.w(TAG, "current api version=" + currentapiVersion);
            if (currentapiVersion > android.os.Build.VERSION_CODES.KITKAT) {
                socket0 = sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);

            } else {
                socket0 = TlsSocketFactory.adaptSocket(sslContext.getSocketFactory().createSocket(host, port, localHost, localPort));
            }
            TlsSocketFactory.applyCipherSuites(socket0, cipherSuites);
            return TlsSocketFactory.setSocketHostname(socket0, HttpsUrlConnectionClient.this.host);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            Socket socket0;
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            GLCommDebug.w(TAG, "current api version=" + currentapiVersion);
            if (currentapiVersion > android.os.Build.VERSION_CODES.KITKAT) {
                socket0 = sslContext.getSocketFactory().createSocket(host, port);

            } else {
                socket0 = TlsSocketFactory.adaptSocket(sslContext.getSocketFactory().createSocket(host, port));
            }
            TlsSocketFactory.applyCipherSuites(socket0, cipherSuites);
            return TlsSocketFactory.setSocketHostname(socket0, HttpsUrlConnectionClient.this.host);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            Socket socket0;
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            GLCommDebug.w(TAG, "current api version=" + currentapiVersion);
            if (currentapiVersion > android.os.Build.VERSION_CODES.KITKAT) {
                socket0 = sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);

            } else {
                socket0 = TlsSocketFactory.adaptSocket(sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort));
            }
            TlsSocketFactory.applyCipherSuites(socket0, cipherSuites);
            return TlsSocketFactory.setSocketHostname(socket0, HttpsUrlConnectionClient.this.host);
        }
    }

    /**
     * Builds the trust and key material from the store and wraps the resulting context in
     * ContextSocketFactory. A trust store is required in both branches; a key store is optional
     * and adds client authentication.
     */
    private SSLSocketFactory createSslSocketFactory(@NonNull ISslKeyStore sslKeyStore) throws CommException {

        SSLContext ctx = null;
        try {
            // Only TLSv1.2 is requested; the other versions in the trailing note are not used
            // here.
            ctx = SSLContext.getInstance("TLSv1.2"); // TLS version: TLSv1.2, TLSv1.1, TLSv1.0, SSLv3
            if (null == sslKeyStore) {
                String errorMsg = "ssl keyStore cannot be null and both TrustStore and KeyStore cannot be null at the same time !";
                GLCommDebug.e(TAG, errorMsg);
                throw new CommException(CommException.ERR_SSL, errorMsg);
            }
            KeyStore keyStore = sslKeyStore.getKeyStore();
            KeyStore trustStore = sslKeyStore.getTrustStore();

            // A non-empty trust certificate chain takes priority: e.g. with a chain of two
            // certificates, a store built from them replaces whatever getTrustStore returned.
            if (sslKeyStore.getTrustCertificateChain() != null && sslKeyStore.getTrustCertificateChain().length > 0) {
                GLCommDebug.d(TAG, "use puk certchain");
                trustStore = TlsSocketFactory.buildTrustStore(sslKeyStore.getTrustCertificateChain());
            }

            // The four cases: no key store and no trust store is an error; only a trust store
            // means the server is verified and no client certificate is sent; a key store without
            // a trust store is an error; both together give mutual authentication.
            if (null == keyStore) {
                if (null == trustStore) {
                    String errorMsg = "ssl keyStore cannot be null and both TrustStore and KeyStore cannot be null at the same time !";
                    GLCommDebug.e(TAG, errorMsg);
                    throw new CommException(CommException.ERR_SSL, errorMsg);
                }
                GLCommDebug.d(TAG, "keyStore is null, trustStore is not null!");
                TrustManager[] tm = TlsSocketFactory.createTrustManagers(trustStore);
                ctx.init(null, tm, null);
            } else {
                KeyManagerFactory keyManager = KeyManagerFactory.getInstance("X509");
                GLCommDebug.d(TAG, "get key manager - server verify client");
                // A null password is passed as null chars instead of failing on toCharArray.
                keyManager.init(sslKeyStore.getKeyStore(), sslKeyStore.getKeyStorePassword() != null ? sslKeyStore.getKeyStorePassword().toCharArray() : null);
                if (null == trustStore) {
                    String errorMsg = "ssl keyStore cannot be null and both TrustStore and KeyStore cannot be null at the same time !";
                    GLCommDebug.e(TAG, errorMsg);
                    throw new CommException(CommException.ERR_SSL, errorMsg);
                }

                GLCommDebug.d(TAG, "keyStore and trustStore are not null!");
                TrustManager[] tm = TlsSocketFactory.createTrustManagers(trustStore);
                ctx.init(keyManager.getKeyManagers(), tm, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A CommException thrown above is rethrown as it is, keeping its message; anything
            // else is wrapped as ERR_SSL.
            if (e instanceof CommException) {
                throw (CommException) e;
            }
            throw new CommException(CommException.ERR_SSL, e);
        }

        return ctx != null ? new ContextSocketFactory(ctx) : null;
    }


    @Override
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        // Needs an earlier get or post, since connection is only set there; it reports the suites
        // of the ContextSocketFactory on that connection.
        return connection.getSSLSocketFactory().getSupportedCipherSuites();
    }

    @Override
    public void setCipherSuites(String[] cipherSuites) {
        // Takes effect for sockets created afterwards, because the factory reads this field at
        // each createSocket.
        this.cipherSuites = cipherSuites;
    }
}
