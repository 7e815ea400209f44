/*
 * Adds TLS settings to an IComm channel: the cipher suites, the enabled protocols and an Apache
 * X509HostnameVerifier, with getCipherSuites exposing the enabled and supported lists.
 */
package com.pax.gl.commhelper;

import org.apache.http.conn.ssl.X509HostnameVerifier;

public interface ICommSslClient extends IComm {
    interface ISslCipherSuites {
        String[] getEnabledCipherSuites();

        String[] getSupportedCipherSuites();
    }

    ISslCipherSuites getCipherSuites();

    void setCipherSuites(String[] cipherSuites);

    void setHostnameVerifier(X509HostnameVerifier hostnameVerifier);

    void setEnabledProtocols(String[] protocols);
}
