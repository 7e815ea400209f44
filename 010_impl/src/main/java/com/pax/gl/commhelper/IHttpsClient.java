/*
 * IHttpClient plus TLS settings: an Apache X509HostnameVerifier and cipher suites, whose supported
 * list can be read.
 */
package com.pax.gl.commhelper;

import org.apache.http.conn.ssl.X509HostnameVerifier;

public interface IHttpsClient extends IHttpClient {
    void setHostnameVerifier(X509HostnameVerifier hostnameVerifier);

    String[] getSupportedCipherSuites();

    void setCipherSuites(String[] cipherSuites);
}
