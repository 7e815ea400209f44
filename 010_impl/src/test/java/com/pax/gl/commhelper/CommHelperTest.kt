/*
 * JUnit tests run under Robolectric against real loopback sockets. They cover the TCP and TLS
 * clients, the TCP server, the HTTP and HTTPS clients, the SSL key store, error codes of failed
 * connects, and recv timeouts and cancels. The top-level helpers are internal so BtUsbTest uses
 * them too. Certificates are made once per run by the JDK's keytool in a temporary directory; dir
 * and chain are lazy, and chain builds on dir, so the first test that needs a file creates it.
 */
package com.pax.gl.commhelper

import com.pax.gl.commhelper.IComm.EConnectStatus
import com.pax.gl.commhelper.exception.CommException
import com.pax.gl.commhelper.impl.PaxGLComm
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.apache.http.util.EntityUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread

/** The error code of a CommException thrown by [block], or -1 when none is thrown. */
internal fun code(block: () -> Unit) = try { block(); -1 } catch (e: CommException) { e.errCode }

/** Cancels a recv() that waits on [c] until it ends; returns its error code. */
internal fun cancelledRecvCode(c: IComm): Int {
    // recv runs on a daemon thread so this thread can keep cancelling.
    val recv = FutureTask { code { c.recv(10) } }
    thread(isDaemon = true) { recv.run() }
    // Cancels again every 20 ms until recv ends: recv clears the flag when it starts, so a cancel
    // that lands before that is lost.
    while (!recv.isDone) {
        c.cancelRecv()
        Thread.sleep(20)
    }
    // -1 if recv ended without an exception.
    return recv.get()
}

/** Waits until the shutdown thread of [server], if one is set, has ended. */
internal fun joinShutdown(server: Any) =
    (server.javaClass.getDeclaredField("shutdownThread").apply { isAccessible = true }.get(server) as Thread?)?.join()

@RunWith(RobolectricTestRunner::class)
class CommHelperTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    // Every server here binds to the loopback address only.
    private val lo = InetAddress.getLoopbackAddress()

    companion object {
        // Password for every generated store and key.
        private const val PASS = "secret"
        private val dir: File by lazy {
            Files.createTempDirectory("tls").toFile().also { d ->
                d.deleteOnExit()
                keytool(d, "-genkeypair", "-alias", "s", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", "s.p12",
                    "-storepass", PASS, "-keypass", PASS)
                keytool(d, "-exportcert", "-rfc", "-alias", "s", "-keystore", "s.p12", "-storepass", PASS, "-file", "s.pem")
                // Registered after the directory, so at exit the files go first: deleteOnExit
                // removes in reverse order of registration.
                File(d, "s.p12").deleteOnExit(); File(d, "s.pem").deleteOnExit()
            }
        }

        /** ca.pem, a CA; l.p12, the key of 127.0.0.1 certified by "m", which ca certifies but not as a CA. */
        private val chain: File by lazy {
            // Reading dir first makes the directory and the s files exist; all keys made here are
            // EC, kept in c.p12.
            dir.also { d ->
                val ks = arrayOf("-storetype", "PKCS12", "-keystore", "c.p12", "-storepass", PASS, "-keypass", PASS, "-keyalg", "EC", "-validity", "2")
                // bc:c marks ca as a CA; m is signed by ca without that extension, and l by m.
                keytool(d, "-genkeypair", "-alias", "ca", "-dname", "CN=ca", "-ext", "bc:c", *ks)
                keytool(d, "-genkeypair", "-alias", "m", "-dname", "CN=m", "-signer", "ca", *ks)
                keytool(d, "-genkeypair", "-alias", "l", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-signer", "m", *ks)
                keytool(d, "-exportcert", "-rfc", "-alias", "ca", "-keystore", "c.p12", "-storepass", PASS, "-file", "ca.pem")
                // Copies only the l entry, with its chain, into its own store for the server.
                keytool(d, "-importkeystore", "-srckeystore", "c.p12", "-srcstorepass", PASS, "-srcalias", "l",
                    "-destkeystore", "l.p12", "-deststoretype", "PKCS12", "-deststorepass", PASS)
                listOf("c.p12", "ca.pem", "l.p12").forEach { File(d, it).deleteOnExit() }
            }
        }

        // Runs the JDK's keytool in d with its output discarded; a nonzero exit fails the test.
        private fun keytool(d: File, vararg args: String) = assertEquals(0,
            ProcessBuilder(listOf(System.getProperty("java.home") + "/bin/keytool") + args).directory(d)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor())
    }

    private fun p12(f: File) = KeyStore.getInstance("PKCS12").apply { f.inputStream().use { load(it, PASS.toCharArray()) } }

    // A server TLS context from the key in keys, s.p12 unless given; no trust managers are passed.
    private fun serverContext(keys: File = File(dir, "s.p12")): SSLContext {
        val ks = p12(keys)
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS.toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    // A key store trusting only the s certificate; the assert fails the test if loading it is
    // refused.
    private fun trust() = PaxGLComm.createSslKeyStore(ctx).apply { assertTrue(setTrustStore(File(dir, "s.pem").inputStream())) }

    /** One-shot loopback server running [body] on the accepted peer; returns its port. */
    private fun serve(ss: ServerSocket = ServerSocket(0, 1, lo), body: (Socket) -> Unit): Int {
        // Both accept and each read give up after 10 s, so a client that never comes can't hang
        // the thread.
        ss.soTimeout = 10000
        // Accepts one peer, runs body and closes both sockets; errors in body are swallowed. The
        // port is returned at once, since the socket is already bound and a connect queues before
        // accept.
        thread(isDaemon = true) { ss.use { s -> s.accept().use { it.soTimeout = 10000; runCatching { body(it) } } } }
        return ss.localPort
    }

    private fun tlsServer() = serverContext().serverSocketFactory.createServerSocket(0, 1, lo) as SSLServerSocket

    // Echoes exactly 5 bytes, blocking until all have come.
    private fun echo(s: Socket) = s.getOutputStream().write(s.getInputStream().readNBytes(5))

    // A port that was free a moment ago, with nothing listening; connects to it are refused.
    private fun freePort() = ServerSocket(0, 1, lo).use { it.localPort }

    private fun exchange(c: IComm) {
        c.connect()
        assertEquals(EConnectStatus.CONNECTED, c.connectStatus)
        c.send("hello".toByteArray())
        assertEquals("hello", String(c.recv(5)))
        c.disconnect()
        assertEquals(EConnectStatus.DISCONNECTED, c.connectStatus)
    }

    @Test
    fun tcpClientExchangesWithServer() = exchange(PaxGLComm.createTcpClient(ctx, "127.0.0.1", serve(body = ::echo)))

    @Test
    fun tlsClientExchangesWithServer() = exchange(PaxGLComm.createSslClient(ctx, "127.0.0.1", serve(tlsServer(), ::echo), trust()))

    @Test
    fun tcpServerHandsPeerAWorkingComm() {
        // Picked before start, since the server is given the port.
        val port = freePort()
        val started = CountDownLatch(1)
        val stopped = CountDownLatch(1)
        val errors = LinkedBlockingQueue<ITcpServer.IListener.ServerError>()
        val server = PaxGLComm.createTcpServer(ctx, port, 2, object : ITcpServer.IListener {
            override fun onServerStarted(localIpAddresses: List<String>, port: Int) = started.countDown()
            override fun onPeerConnected(comm: IComm, socket: Socket) {
                comm.send(comm.recv(5).reversedArray())
                comm.disconnect()
            }
            override fun onServerShuttingDown() {}
            override fun onServerStopped() = stopped.countDown()
            override fun onError(error: ITcpServer.IListener.ServerError) { errors += error }
        })
        // Holding the port makes the first start fail with ERROR_LISTENING; the socket is closed
        // before the server tries again.
        ServerSocket(port).use {
            server.start()
            assertEquals(ITcpServer.IListener.ServerError.ERROR_LISTENING, errors.poll(10, SECONDS))
        }
        server.shutdown()
        // Waits for the failed start's shutdown to end before starting again.
        joinShutdown(server)
        server.start()
        assertTrue(started.await(10, SECONDS))
        // A start while running only adds ERROR_IS_RUNNING.
        server.start()
        assertEquals(listOf(ITcpServer.IListener.ServerError.ERROR_IS_RUNNING), errors.toList())
        // The listener reverses the 5 bytes it reads, so hello comes back as olleh.
        Socket(lo, port).use {
            it.soTimeout = 10000
            it.getOutputStream().write("hello".toByteArray())
            assertEquals("olleh", String(it.getInputStream().readNBytes(5)))
        }
        server.shutdown()
        assertTrue(stopped.await(20, SECONDS))
    }

    // Serves every path with "method:query" plus the request body, e.g. "GET:a=1" or "POST:x";
    // /none answers 404, others 200. block gets a URL ending in /e, and the server stops even if
    // block fails.
    private fun withHttp(tls: Boolean, server: () -> SSLContext = { serverContext() }, block: (String) -> Unit) {
        val addr = InetSocketAddress(lo, 0)
        val s = if (tls) HttpsServer.create(addr, 0).apply { httpsConfigurator = HttpsConfigurator(server()) }
        else HttpServer.create(addr, 0)
        s.createContext("/") { ex ->
            val body = (ex.requestMethod + ":" + (ex.requestURI.query ?: "") + String(ex.requestBody.readBytes())).toByteArray()
            ex.sendResponseHeaders(if (ex.requestURI.path == "/none") 404 else 200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        s.start()
        try {
            block("${if (tls) "https" else "http"}://127.0.0.1:${s.address.port}/e")
        } finally {
            s.stop(0)
        }
    }

    @Test
    fun httpUrlConnectionGetsAndPosts() = withHttp(false) { url ->
        val c = PaxGLComm.createHttpUrlConnection(ctx)
        val get = c.get(url, "a=1")
        assertEquals(200, get.respCode)
        assertEquals("GET:a=1", String(get.data))
        assertEquals("POST:x", String(c.post(url, "x".toByteArray()).data))
        // A 404 reply turns into code 9.
        assertEquals(9, code { c.get(url.replace("/e", "/none"), null) })
    }

    @Test
    fun httpsUrlConnectionGets() = withHttp(true) { url ->
        assertEquals("GET:a=1", String(PaxGLComm.createHttpsUrlConnection(ctx, trust()).get(url, "a=1").data))
    }

    @Test
    fun apacheHttpClientGetsAndPosts() = withHttp(false) { url ->
        val c = PaxGLComm.createHttpClient(ctx)
        assertEquals("GET:a=1", EntityUtils.toString(c.get(url, "a=1").entity))
        assertEquals("POST:x", EntityUtils.toString(c.post(url, "x".toByteArray()).entity))
    }

    @Test
    fun apacheHttpsClientGets() = withHttp(true) { url ->
        assertEquals("GET:a=1", EntityUtils.toString(PaxGLComm.createHttpsClient(ctx, trust()).get(url, "a=1").entity))
    }

    /** A trust chain whose certificates don't link is a setup error (8); a server chain through a non-CA is refused (11). */
    @Test
    fun httpsUrlConnectionRefusesBrokenChains() = withHttp(true, { serverContext(File(chain, "l.p12")) }) { url ->
        val unlinked = PaxGLComm.createSslKeyStore(ctx)
        // The chain is accepted when loaded; the failure shows up only at the request, as code 8.
        assertTrue(unlinked.setTrustCertificateChain(arrayOf(File(dir, "s.pem").inputStream(), File(chain, "ca.pem").inputStream())))
        assertEquals(8, code { PaxGLComm.createHttpsUrlConnection(ctx, unlinked).get(url, null) })
        val ca = PaxGLComm.createSslKeyStore(ctx).apply { assertTrue(setTrustStore(File(chain, "ca.pem").inputStream())) }
        // Trusting ca alone, the server's chain l, m, ca is refused since m is not a CA.
        assertEquals(11, code { PaxGLComm.createHttpsUrlConnection(ctx, ca).get(url, null) })
    }

    /** TLS layered over an open socket checks the host name as a direct connection does. */
    @Test
    fun layeredTlsSocketChecksTheHostName() {
        // Built by reflection through its constructor that takes a key store.
        val factory = Class.forName("com.pax.gl.commhelper.impl.TlsSocketFactory").getDeclaredConstructor(ISslKeyStore::class.java)
            .apply { isAccessible = true }.newInstance(trust()) as org.apache.http.conn.ssl.SSLSocketFactory
        // Opens plain TCP to a one-shot TLS echo server, then layers TLS over that socket claiming
        // the given host, with autoClose true.
        fun layer(host: String) = Socket(lo, serve(tlsServer(), ::echo)).use { factory.createSocket(it, host, it.port, true).close() }
        // localhost is in the certificate's SAN, so this succeeds; example.com is not, so its
        // handshake must fail with SSLException.
        layer("localhost")
        assertTrue(runCatching { layer("example.com") }.exceptionOrNull() is SSLException)
    }

    /** The PEM overload answers false to a bad key, an empty certificate file or a key without header, also after a good load. */
    @Test
    fun pemKeyStoreRefusesBadFiles() {
        val s = p12(File(dir, "s.p12"))
        // Base64 in 64-character lines between BEGIN and END markers.
        fun pem(type: String, der: ByteArray) =
            "-----BEGIN $type-----\n${Base64.getMimeEncoder(64, byteArrayOf(10)).encodeToString(der)}\n-----END $type-----\n"
        // The PKCS#8 bytes of the RSA key and the DER bytes of its certificate.
        val key = pem("PRIVATE KEY", s.getKey("s", PASS.toCharArray()).encoded)
        val cert = pem("CERTIFICATE", s.getCertificate("s").encoded)
        val ks = PaxGLComm.createSslKeyStore(ctx)
        assertTrue(ks.setKeyStore(key.byteInputStream(), cert.byteInputStream()))
        // The same store is reused, so each false comes after a successful load.
        assertFalse(ks.setKeyStore(pem("PRIVATE KEY", ByteArray(3)).byteInputStream(), cert.byteInputStream()))
        assertFalse(ks.setKeyStore(key.byteInputStream(), "".byteInputStream()))
        assertFalse(ks.setKeyStore("no key".byteInputStream(), cert.byteInputStream()))
    }

    @Test
    fun failedConnectsCarryTheirCodes() {
        val port = freePort()
        // Nothing listens on port, so the TCP connect is refused with code 1.
        assertEquals(1, code { PaxGLComm.createTcpClient(ctx, "127.0.0.1", port).apply { connectTimeout = 500 }.connect() })
        assertEquals(1, code { PaxGLComm.createSslClient(ctx, "127.0.0.1", port, trust()).connect() })
        // The handshake runs in connect(): a peer that never answers it times out, one that shares no protocol is refused.
        assertEquals(1, code { PaxGLComm.createSslClient(ctx, "127.0.0.1", serve { it.getInputStream().readAllBytes() }, trust()).apply { connectTimeout = 500 }.connect() })
        // The server only speaks TLS 1.3 and the client only TLS 1.2, so the handshake has no
        // protocol in common: code 12.
        val tls13 = tlsServer().apply { enabledProtocols = arrayOf("TLSv1.3") }
        assertEquals(12, code { PaxGLComm.createSslClient(ctx, "127.0.0.1", serve(tls13, ::echo), trust()).apply { setEnabledProtocols(arrayOf("TLSv1.2")) }.connect() })
        // An HTTP get to the closed port gives 11.
        assertEquals(11, code { PaxGLComm.createHttpUrlConnection(ctx).get("http://127.0.0.1:$port/", null) })
    }

    /** Against a peer that answers "abc" and then waits: a timeout returns what came, a cancel throws 7. */
    private fun timeoutAndCancel(c: IComm) {
        c.connect()
        // The byte lets the peer past its first read, so it sends abc.
        c.send(byteArrayOf(1))
        c.recvTimeout = 300
        // Asks for 10 while only 3 come: after 300 ms recv returns those 3.
        assertEquals("abc", String(c.recv(10)))
        // A long timeout so that only the cancel can end the next recv.
        c.recvTimeout = 10000
        assertEquals(7, cancelledRecvCode(c))
        c.disconnect()
    }

    private fun abc(s: Socket) {
        s.getInputStream().read()
        s.getOutputStream().write("abc".toByteArray())
        // Blocks until the client closes or the 10 s socket timeout passes.
        s.getInputStream().read()
    }

    @Test
    fun tcpRecvTimesOutAndCancels() = timeoutAndCancel(PaxGLComm.createTcpClient(ctx, "127.0.0.1", serve(body = ::abc)))

    @Test
    fun tlsRecvTimesOutAndCancels() = timeoutAndCancel(PaxGLComm.createSslClient(ctx, "127.0.0.1", serve(tlsServer(), ::abc), trust()))
}
