/*
 * Plain holder for one HTTP reply: readResponse in this package fills the package-private fields
 * directly, and the getters return them as stored.
 */
package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.IHttpResponse;

import java.net.URL;
import java.util.List;
import java.util.Map;

class CommHttpResponse implements IHttpResponse {

    byte[] data;
    int respCode;
    URL url;
    Map<String, List<String>> headers;

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public int getRespCode() {
        return respCode;
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    @Override
    public URL getUrl() {
        return url;
    }

}
