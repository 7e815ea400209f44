/*
 * Builds an Apache HttpClient for HTTPS from an ISslKeyStore, wrapping a TlsSocketFactory in a
 * thread-safe connection manager. The hostname verifier and cipher suites are plain fields that
 * createHttpClient reads when it runs, so they must be set before then to take effect. Every
 * failure while building is reported as an SSL CommException.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pax.gl.commhelper.IHttpsClient;
import com.pax.gl.commhelper.ISslKeyStore;
import com.pax.gl.commhelper.exception.CommException;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

@Deprecated
class ApacheHttpsClient extends LegacyHttpClient implements IHttpsClient {

    private static final String TAG = ApacheHttpsClient.class.getSimpleName();
    private ISslKeyStore keyStore;
    private X509HostnameVerifier hostnameVerifier;
    private String[] cipherSuites;

    public ApacheHttpsClient(Context context, @NonNull ISslKeyStore keyStore) {
        super(context);
        this.keyStore = keyStore;

        // A null verifier means setHostnameVerifier is skipped below, so the socket factory keeps
        // whatever verifier it has by default.
        hostnameVerifier = null;
    }

    @Override
    protected HttpClient createHttpClient() throws CommException {

        HttpParams params = buildHttpParams();

        try {

            // cipherSuites stays null unless setCipherSuites was called, and is passed on as it
            // is.
            TlsSocketFactory socketFactory = new TlsSocketFactory(keyStore, cipherSuites);
            if (hostnameVerifier != null) {
                socketFactory.setHostnameVerifier(hostnameVerifier);
            }

            SchemeRegistry schReg = new SchemeRegistry();
            // Only one scheme, https on port 443, is registered, so requests need an https URL for
            // a connection to be found.
            schReg.register(new Scheme("https", socketFactory, 443));
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
            return new DefaultHttpClient(conMgr, params);
        } catch (Exception e) {
            throw new CommException(CommException.ERR_SSL, e);
        }
    }

    @Override
    public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        try {
            // Lists the suites of the platform default SSL context, not of the key store or of the
            // suites set here; returns null when no default context is available.
            return SSLContext.getDefault().createSSLEngine().getSupportedCipherSuites();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void setCipherSuites(String[] cipherSuites) {
        this.cipherSuites = cipherSuites;
    }
}
