/*
 * Public factory for the package's communication objects. Each create method takes an Android
 * Context plus the settings of one kind of channel, client or server and returns it behind its
 * interface. Most methods build a new object per call. The RFCOMM server and the Bluetooth scanner
 * come from getInstance, so repeated calls can hand back a shared object.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IBtScanner;
import com.pax.gl.commhelper.IBtServer;
import com.pax.gl.commhelper.ICommSslClient;
import com.pax.gl.commhelper.ICommTcpClient;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.IHttpClient;
import com.pax.gl.commhelper.IHttpURLConnection;
import com.pax.gl.commhelper.IHttpsClient;
import com.pax.gl.commhelper.IHttpsURLConnection;
import com.pax.gl.commhelper.IServer;
import com.pax.gl.commhelper.ISslKeyStore;
import com.pax.gl.commhelper.ITcpServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Entry point: creates the package's channels, clients and servers behind their interfaces.
 */
public class PaxGLComm {

    /**
     * Private so the class is only used through its static methods.
     */
    private PaxGLComm() {
    }

    /**
     * InetSocketAddress tries to resolve a host name at construction and throws
     * IllegalArgumentException for a port outside 0 to 65535.
     */
    static SocketAddress createSocketAddress(String host, int port) {
        return new InetSocketAddress(host, port);
    }

    public static ICommTcpClient createTcpClient(Context context, String host, int port) {
        return new NioTcpClient(context, host, port);
    }

    /**
     * The key store decides which server certificates are accepted; the tests build it with
     * createSslKeyStore and setTrustStore.
     */
    public static ICommSslClient createSslClient(Context context, String host, int port, ISslKeyStore keyStore) {
        return new SslCommClient(context, host, port, keyStore);
    }

    public static ISslKeyStore createSslKeyStore(Context context) {
        return new SslKeyStore(context);
    }

    public static IHttpURLConnection createHttpUrlConnection(Context context) {
        return new HttpUrlConnectionClient(context);
    }

    public static IHttpsURLConnection createHttpsUrlConnection(Context context, ISslKeyStore keyStore) {
        return new HttpsUrlConnectionClient(context, keyStore);
    }

    public static IHttpClient createHttpClient(Context context) {
        return new LegacyHttpClient(context);
    }

    public static IHttpsClient createHttpsClient(Context context, ISslKeyStore keyStore) {
        return new ApacheHttpsClient(context, keyStore);
    }

    public static ITcpServer createTcpServer(Context context, int port, int maxTaskNum, ITcpServer.IListener listener) {
        return new TcpServer(context, port, maxTaskNum, listener);
    }

    public static IBtServer createBtServer(Context context, int maxTask, IBtServer.IListener listener) {
        return new BtListenerServer(context, maxTask, listener);
    }

    public static IServer createRfcommServer(Context context, int maxTask, IServer.IBtServerListener listener, boolean secure) {
        return RfcommServer.getInstance(context, maxTask, listener, secure);
    }

    public static IBtScanner createBtScanner(Context context) {
        // The scanner comes from getInstance and is then given this call's context, so with a
        // shared instance the latest context replaces the earlier one.
        BtScanner scanner = BtScanner.getInstance();
        scanner.setContext(context);
        return scanner;
    }

    public static ICommUsbHost createUsbHost(Context context) {
        return new CommUsbHost(context);
    }
}
