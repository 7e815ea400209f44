/*
 * Sends HTTP GET and POST requests through the Apache HTTP client, building a new
 * DefaultHttpClient for each call from the current timeouts. Setters change the connection and
 * socket timeouts (milliseconds, 20 s by default) and a header map applied to every later request.
 * The HttpResponse is returned unread to the caller. Failures are wrapped in CommException with
 * ERR_HTTP_GET or ERR_HTTP_POST, carrying the cause of the caught exception.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IHttpClient;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * This class is based on Apache HTTP library.
 */
@Deprecated
class LegacyHttpClient implements IHttpClient {
    private static final String TAG = LegacyHttpClient.class.getSimpleName();
    private Context context;
    private int connTimeoutMs = 20 * 1000;
    private int soTimeoutMs = 20 * 1000;
    /**
     * Stored by reference, so later changes to the caller's map affect later requests; null means
     * no extra headers.
     */
    private Map<String, String> headers;

    public LegacyHttpClient(Context context) {
        this.context = context;
    }

    public void setConnTimeout(int timeout) {
        connTimeoutMs = timeout;
    }

    public int getConnTimeout() {
        return connTimeoutMs;
    }

    public void setSoTimeout(int timeout) {
        soTimeoutMs = timeout;
    }

    public int getSoTimeout() {
        return soTimeoutMs;
    }

    public void setHeaders(Map<String, String> headerParams) {
        this.headers = headerParams;
    }

    @Override
    public HttpResponse get(String url, String params) throws CommException {
        try {
            // A new client per call, so timeout changes take effect on the next request.
            HttpClient httpClient = createHttpClient();
            HttpGet httpGet = new HttpGet();
            if (params != null) {
                // params is appended verbatim after "?": url U with params "a=1&b=2" becomes U +
                // "?a=1&b=2". No encoding is applied, so characters not allowed in a URI make the
                // URI constructor throw, which surfaces as ERR_HTTP_GET.
                httpGet.setURI(new URI(url + "?" + params));
            } else {
                httpGet.setURI(new URI(url));
            }
            if (headers != null) {
                Set<String> keySet = headers.keySet();
                for (String key : keySet) {
                    httpGet.setHeader(key, headers.get(key));
                }
            }
            return httpClient.execute(httpGet);
        } catch (Exception e) {
            // An ERR_SSL CommException is rethrown unchanged; anything else is wrapped, passing
            // e.getCause() rather than e itself.
            if (e != null && e instanceof CommException && ((CommException) e).getErrCode() == CommException.ERR_SSL) {
                throw (CommException) e;
            }
            throw new CommException(CommException.ERR_HTTP_GET, e.getCause());
        }
    }

    @Override
    public HttpResponse post(String url, byte[] data) throws CommException {
        try {
            HttpClient httpClient = createHttpClient();

            HttpPost httpPost = new HttpPost(url);

            if (headers != null) {
                Set<String> keySet = headers.keySet();
                for (String key : keySet) {
                    httpPost.setHeader(key, headers.get(key));
                }
            }

            // The whole body is held in memory and its length is given up front; a null data array
            // throws here and is reported as ERR_HTTP_POST.
            HttpEntity requestEntity = new InputStreamEntity(new ByteArrayInputStream(data), data.length);
            httpPost.setEntity(requestEntity);
            return httpClient.execute(httpPost);
        } catch (Exception e) {
            throw new CommException(CommException.ERR_HTTP_POST, e.getCause());
        }
    }

    protected HttpParams buildHttpParams() {
        HttpParams httpParameters = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(httpParameters, connTimeoutMs);
        HttpConnectionParams.setSoTimeout(httpParameters, soTimeoutMs);
        // Uses an 8192-byte socket buffer, and redirects are followed automatically.
        HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
        HttpClientParams.setRedirecting(httpParameters, true);
        return httpParameters;
    }

    @SuppressWarnings("deprecation")
    protected HttpClient createHttpClient() throws CommException {
        HttpParams params = buildHttpParams();

        return new DefaultHttpClient(params);
    }

}
