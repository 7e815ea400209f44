/*
 * Sends GET and POST requests over HttpURLConnection and reads each whole reply into a
 * CommHttpResponse. Each request opens a new connection. configureGet or configurePost applies the
 * method, timeouts and headers and then connects, and readResponse drains the body and
 * disconnects. Timeouts and headers are instance state read at each request, so setters affect
 * only later calls. Failures become CommException, with a code naming the step that failed: open,
 * configure, connect, send or read.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IHttpResponse;
import com.pax.gl.commhelper.IHttpURLConnection;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

class HttpUrlConnectionClient implements IHttpURLConnection {

    private static final String TAG = HttpUrlConnectionClient.class.getSimpleName();

    /**
     * Both timeouts are in milliseconds, defaulting to 20 seconds; HttpURLConnection treats 0 as
     * no timeout.
     */
    protected int connTimeout = 20000;
    protected int soTimeout = 20000;
    /**
     * Null means no extra headers; the map is kept by reference, so changes the caller makes to it
     * show up in later requests.
     */
    protected Map<String, String> headers;
    private Context context;

    public HttpUrlConnectionClient(Context context) {
        this.context = context;
    }

    @Override
    public void setConnTimeout(int connTimeoutMs) {
        this.connTimeout = connTimeoutMs;
    }

    @Override
    public int getConnTimeout() {
        return connTimeout;
    }

    @Override
    public void setSoTimeout(int sotimeoutMs) {
        this.soTimeout = sotimeoutMs;
    }

    @Override
    public int getSoTimeout() {
        return soTimeout;
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public IHttpResponse get(String urlPath, String params) throws CommException {
        HttpURLConnection conn = null;
        try {
            if (params != null) {
                urlPath = urlPath + "?" + params;
            }
            URL url = new URL(urlPath);
            // Opening does not contact the server; the network connection is made in configureGet.
            conn = (HttpURLConnection) url.openConnection();

        } catch (IOException e) {
            e.printStackTrace();
            throw new CommException(CommException.ERR_HTTP_GET, e.getCause());
        }

        configureGet(conn);
        return readResponse(conn);
    }

    @Override
    public IHttpResponse post(String urlPath, byte[] data) throws CommException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlPath);
            conn = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(CommException.ERR_HTTP_POST, e.getCause());
        }

        configurePost(conn, data);
        return readResponse(conn);
    }

    /**
     * Buffers the whole body in memory in 4096-byte reads, then fills the response. For error
     * statuses such as 404, getInputStream throws, so such replies surface as ERR_HTTP_RESPONSE
     * rather than as a response with that code.
     */
    protected CommHttpResponse readResponse(HttpURLConnection conn) throws CommException {

        CommHttpResponse response = new CommHttpResponse();
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        InputStream ins = null;
        try {
            ins = conn.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            throw new CommException(CommException.ERR_HTTP_RESPONSE, e.getCause());
        }

        try {

            int len = 0;
            while (-1 != (len = ins.read(buffer))) {
                GLCommDebug.d(TAG, "recv data len: " + len);
                output.write(buffer, 0, len);
            }

            // The code, headers and URL are read after the body is drained but before the finally
            // block disconnects.
            response.url = conn.getURL();
            response.respCode = conn.getResponseCode();
            response.headers = conn.getHeaderFields();
            response.data = output.toByteArray();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new CommException(CommException.ERR_HTTP_RESPONSE, e.getCause());
        } finally {
            if (ins != null) try {
                ins.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The connection is closed on every path once the stream was obtained, so callers only
            // ever get the buffered copy.
            if (conn != null) conn.disconnect();
        }

        return response;
    }


    /**
     * addRequestProperty appends values, so a header key the connection already carries keeps both
     * values rather than being replaced.
     */
    protected void configureGet(HttpURLConnection conn) throws CommException {
        try {
            // setRequestMethod can throw ProtocolException, an IOException, which is reported as
            // ERR_HTTP_GET.
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(soTimeout);
            conn.setDoOutput(false);
            conn.setDoInput(true);

            if (headers != null) {
                for (String key : headers.keySet()) {
                    conn.addRequestProperty(key, headers.get(key));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new CommException(CommException.ERR_HTTP_GET, e.getCause());
        }

        // Connecting is kept in its own try block so a network failure reports ERR_HTTP_CONNECT
        // instead of ERR_HTTP_GET.
        try {
            conn.connect();
        } catch (IOException e) {
            e.printStackTrace();
            throw new CommException(CommException.ERR_HTTP_CONNECT, e.getCause());
        }
    }

    protected void configurePost(HttpURLConnection conn, byte[] data) throws CommException {
        try {
            conn.setRequestMethod("POST");
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(soTimeout);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            if (headers != null) {
                for (String key : headers.keySet()) {
                    conn.addRequestProperty(key, headers.get(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(CommException.ERR_HTTP_POST, e.getCause());
        }

        try {
            conn.connect();
        } catch (IOException e) {
            e.printStackTrace();
            throw new CommException(CommException.ERR_HTTP_CONNECT, e.getCause());
        }

        // The body is written after connect; with null data the POST is sent with no body.
        if (data != null) {
            try {
                conn.getOutputStream().write(data);
                conn.getOutputStream().flush();
                conn.getOutputStream().close();
            } catch (IOException e) {
                e.printStackTrace();
                throw new CommException(CommException.ERR_HTTP_SEND_DATA, e.getCause());
            }
        }
    }

}
