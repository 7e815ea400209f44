/*
 * Checks the PaxGLComm TCP client and HTTP connection against two servers on the loopback address.
 * Each server takes a port chosen by the system (port 0). The function returns both answers as one
 * string of the form tcp=reply http=code:body.
 */
package com.braterix.example

import android.content.Context
import com.pax.gl.commhelper.impl.PaxGLComm
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** Loopback TCP echo and HTTP GET through PaxGLComm; returns what came back. */
fun commDemo(context: Context): String {
    val lo = InetAddress.getLoopbackAddress()
    val echo = ServerSocket(0, 1, lo)
    // The echo thread serves a single connection and reads exactly 4 bytes before writing them
    // back. The send and recv(4) below must therefore stay at four bytes; a shorter message leaves
    // readNBytes waiting for the end of the stream.
    thread(isDaemon = true) { echo.use { s -> s.accept().use { it.getOutputStream().write(it.getInputStream().readNBytes(4)) } } }
    val tcp = PaxGLComm.createTcpClient(context, "127.0.0.1", echo.localPort)
    tcp.connect()
    tcp.send("ping".toByteArray())
    val reply = String(tcp.recv(4))
    tcp.disconnect()

    val http = HttpServer.create(InetSocketAddress(lo, 0), 0)
    http.createContext("/") { ex -> val b = "pong".toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
    http.start()
    try {
        val resp = PaxGLComm.createHttpUrlConnection(context).get("http://127.0.0.1:${http.address.port}/", null)
        return "tcp=$reply http=${resp.respCode}:${String(resp.data)}"
    } finally {
        http.stop(0)
    }
}
