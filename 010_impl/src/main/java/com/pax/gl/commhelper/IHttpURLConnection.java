/*
 * HTTP client with connect and socket timeouts in milliseconds and a header map; get and post
 * return an IHttpResponse or throw CommException.
 */
package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

import java.util.Map;

public interface IHttpURLConnection {
    void setConnTimeout(int connTimeoutMs);

    int getConnTimeout();

    void setSoTimeout(int soTimeoutMs);

    int getSoTimeout();

    void setHeaders(Map<String, String> headers);

    IHttpResponse get(String urlPath, String params) throws CommException;

    IHttpResponse post(String urlPath, byte[] data) throws CommException;
}
