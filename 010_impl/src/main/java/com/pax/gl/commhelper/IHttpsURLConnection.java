/*
 * IHttpURLConnection plus TLS settings; unlike IHttpsClient, it takes the javax.net.ssl
 * HostnameVerifier.
 */
package com.pax.gl.commhelper;

import javax.net.ssl.HostnameVerifier;

public interface IHttpsURLConnection extends IHttpURLConnection {
    void setHostnameVerifier(HostnameVerifier hostnameVerifier);

    String[] getSupportedCipherSuites();

    void setCipherSuites(String[] cipherSuites);
}
