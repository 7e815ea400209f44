/*
 * A response's body bytes, status code, headers by name and URL.
 */
package com.pax.gl.commhelper;

import java.net.URL;
import java.util.List;
import java.util.Map;

public interface IHttpResponse {
    byte[] getData();

    int getRespCode();

    Map<String, List<String>> getHeaders();

    URL getUrl();
}
