/*
 * HTTP GET with a parameter string and POST with a byte body, each returning an Apache
 * HttpResponse or throwing CommException.
 */
package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

import org.apache.http.HttpResponse;

public interface IHttpClient {
    HttpResponse get(String url, String params) throws CommException;

    HttpResponse post(String url, byte[] data) throws CommException;
}
