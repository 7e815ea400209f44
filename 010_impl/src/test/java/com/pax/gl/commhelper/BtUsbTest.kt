/*
 * Robolectric tests for the Bluetooth scanner, the two Bluetooth servers and the USB host channel,
 * all created through PaxGLComm. Bluetooth traffic runs over Robolectric's shadow sockets. USB
 * traffic goes through UsbPeer, a shadow of UsbDeviceConnection that plays the device side, either
 * as a plain byte pipe or by answering framed Posvcom commands. Its queues live in a companion
 * object shared by every connection, so setUp clears them and each access is synchronized. Waits
 * poll with until, which also runs the main looper; after each test the singleton classes are
 * reset by reflection.
 */
package com.pax.gl.commhelper

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.os.Parcelable
import com.pax.gl.commhelper.IComm.EConnectStatus
import com.pax.gl.commhelper.impl.PaxGLComm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothServerSocket
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.io.ByteArrayOutputStream
import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread

/** Test-side USB peer: answers IN transfers (CDC bytes, or Posvcom replies) and the device descriptor. */
@Implements(UsbDeviceConnection::class)
class UsbPeer : ShadowUsbDeviceConnection() {
    @Implementation
    fun getRawDescriptors() = ByteArray(18).also { it[13] = 3 } // bcdDevice 0x0300: new Posvcom protocol

    /**
     * OUT transfers are taken whole and return len; IN transfers return the pending Posvcom reply
     * or up to len queued bytes. With nothing to give, it sleeps for the timeout and returns -1
     * like a transfer that timed out; the sleep is outside the lock so other threads can queue
     * data meanwhile.
     */
    @Implementation
    public override fun bulkTransfer(ep: UsbEndpoint, buf: ByteArray, off: Int, len: Int, timeout: Int): Int {
        val data = synchronized(Companion) {
            if (ep.direction == UsbConstants.USB_DIR_OUT) {
                buf.copyOfRange(off, off + len).let { if (posvcom) command(it) else fromHost.write(it) }
                return len
            }
            // A reply is handed out once: it is cleared as it is read, so a second IN transfer
            // gets nothing until the next command.
            if (posvcom) reply.also { reply = ByteArray(0) } else take(len)
        }
        if (data.isEmpty()) {
            Thread.sleep(timeout.toLong())
            return -1
        }
        data.copyInto(buf, off)
        return data.size
    }

    companion object {
        /**
         * Bytes the device side will send to the host, in order.
         */
        private val toHost = ArrayDeque<Byte>()
        /**
         * Bytes the host wrote, collected until received() reads and clears them.
         */
        private val fromHost = ByteArrayOutputStream()
        private var reply = ByteArray(0)
        /**
         * Switches OUT data from raw bytes to commands parsed by command().
         */
        var posvcom = false

        /**
         * Called in setUp so no bytes or mode carry over between tests.
         */
        fun reset() = synchronized(this) { toHost.clear(); fromHost.reset(); reply = ByteArray(0); posvcom = false }
        fun queue(s: String) = synchronized(this) { s.toByteArray().forEach { toHost.add(it) } }
        fun received() = synchronized(this) { String(fromHost.toByteArray()).also { fromHost.reset() } }

        /**
         * Takes min(n, queued) bytes from the front; e.g. 5 queued and n 3 gives 3 bytes and
         * leaves 2.
         */
        private fun take(n: Int) = ByteArray(minOf(n, toHost.size)) { toHost.poll() }
        /**
         * Little-endian: le(4096, 4) gives 0x00, 0x10, 0x00, 0x00.
         */
        private fun le(v: Int, n: Int) = ByteArray(n) { (v shr 8 * it).toByte() }
        /**
         * XOR of all bytes; a frame ending in the XOR of the rest therefore XORs to zero as a
         * whole.
         */
        private fun xor(b: ByteArray) = b.fold(0) { a, x -> a xor x.toInt() }.toByte()
        /**
         * The length field counts payload plus checksum, e.g. 2 for a 1-byte payload, and the
         * checksum covers every earlier byte.
         */
        private fun frame(seq: Byte, cmd: Int, data: ByteArray) =
            (byteArrayOf(seq, cmd.toByte()) + le(data.size + 1, 2) + data).let { it + xor(it) }
        /**
         * A 16-byte payload: 8 zeros, the count of bytes still queued for the host, then 4096,
         * both counts as little-endian 4-byte values.
         */
        private fun status(seq: Byte) = frame(seq, 2, ByteArray(8) + le(toHost.size, 4) + le(4096, 4))

        /** Command block: seq, cmd, 16-bit length (payload + checksum), payload, xor checksum. */
        private fun command(b: ByteArray) {
            // n is the length field, so the frame spans 4 + n bytes and any bytes past it are
            // ignored.
            val n = (b[2].toInt() and 0xff) or (b[3].toInt() and 0xff shl 8)
            // check throws IllegalStateException on a bad checksum, so a wrongly framed command
            // throws out of bulkTransfer.
            check(xor(b.copyOf(4 + n)).toInt() == 0)
            // The payload leaves out the trailing checksum: n - 1 bytes from offset 4.
            val p = b.copyOfRange(4, 3 + n)
            // Command 0 takes host data and answers with status; 1 answers with up to the 16-bit
            // little-endian count it asks for; 2 answers with status alone; 4 answers with the
            // two-byte value 64. Any other command leaves no reply, so the next IN transfer times
            // out.
            reply = when (b[1].toInt()) {
                0 -> status(b[0]).also { fromHost.write(p) }
                1 -> frame(b[0], 1, take((p[0].toInt() and 0xff) or (p[1].toInt() and 0xff shl 8)))
                2 -> status(b[0])
                4 -> frame(b[0], 4, le(64, 2))
                else -> ByteArray(0)
            }
        }
    }
}

/**
 * The shadows setting routes every UsbDeviceConnection in this class through UsbPeer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPeer::class])
class BtUsbTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val usb get() = ctx.getSystemService(UsbManager::class.java)

    @Before
    fun setUp() {
        // Each test starts with Bluetooth on and the USB host feature present; tests that need
        // otherwise change it themselves.
        shadowOf(adapter).setEnabled(true)
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        UsbPeer.reset()
    }

    @After
    fun resetSingletons() = listOf("gl.commhelper.impl.BtScanner", "gl.commhelper.impl.RfcommServer", "usbhost.UsbBulkTransfer",
        "usbhost.UsbPosvcomTransfer").forEach {
        // Each named class keeps a static instance field; nulling it makes the next test start
        // from a new object.
        Class.forName("com.pax.$it").getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Up to 1000 tries 10 ms apart, about 10 s, idling the main looper between tries so broadcast
     * receivers and main-thread callbacks get to run.
     */
    private fun until(cond: () -> Boolean) {
        repeat(1000) {
            if (cond()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        fail("timed out")
    }

    /**
     * A remote device with the given address, name (null for none) and type.
     */
    private fun remote(addr: String, name: String? = "peer", type: Int = BluetoothDevice.DEVICE_TYPE_CLASSIC) =
        ShadowBluetoothDevice.newInstance(addr).also { shadowOf(it).setName(name); shadowOf(it).setType(type) }

    /**
     * Logs each callback as a short string in arrival order; both server listener types log the
     * same words, so both servers' runs compare against the same expectations.
     */
    private class Events : IBtScanner.IBtScannerListener, IBtServer.IListener, IServer.IBtServerListener {
        val log = CopyOnWriteArrayList<String>()
        val comms = CopyOnWriteArrayList<IComm>()
        override fun onDiscovered(device: IBtScanner.IBtDevice) { log += "${device.name} ${device.identifier} ${device.rssi}" }
        override fun onFinished() { log += "finished" }
        override fun onServerStarted() { log += "started" }
        override fun onStarted() { log += "started" }
        override fun onPeerConnected(comm: IComm, socket: BluetoothSocket) { log += "connected"; comms += comm }
        override fun onServerShuttingDown() { log += "shutting" }
        override fun onShuttingDown() { log += "shutting" }
        override fun onServerStopped() { log += "stopped" }
        override fun onStopped() { log += "stopped" }
        override fun onError(error: IBtServer.IListener.ServerError) { log += error.name }
        override fun onError(error: IServer.EServerError) { log += error.name }
    }

    @Test
    fun scannerReportsEachNamedClassicDeviceOnceThenFinishes() {
        val ev = Events()
        val scanner = PaxGLComm.createBtScanner(ctx)
        scanner.start(ev, 5)
        until { adapter.isDiscovering }
        // A second start while discovery runs must be ignored: this listener fails the test if it
        // is ever called.
        scanner.start(object : IBtScanner.IBtScannerListener {
            override fun onDiscovered(device: IBtScanner.IBtDevice) = fail()
            override fun onFinished() = fail()
        }, 5)
        // Five reports: A, a repeat of A, a device with no name, an LE-only device and a dual-mode
        // one. Only the first A and D are expected, so repeats, unnamed and LE-only devices are
        // dropped.
        for (d in listOf(remote("00:00:00:00:00:01", "A"), remote("00:00:00:00:00:01", "A"), remote("00:00:00:00:00:02", null),
            remote("00:00:00:00:00:03", "C", BluetoothDevice.DEVICE_TYPE_LE), remote("00:00:00:00:00:04", "D", BluetoothDevice.DEVICE_TYPE_DUAL))) {
            ctx.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (-40).toShort()))
        }
        // Delivers the broadcasts before stop, so they count as found during the scan.
        shadowOf(Looper.getMainLooper()).idle()
        scanner.stop()
        until { "finished" in ev.log }
        assertEquals(listOf("A 00:00:00:00:00:01 -40", "D 00:00:00:00:00:04 -40", "finished"), ev.log)
        assertFalse(adapter.isDiscovering)
    }

    @Test
    fun scannerFinishesWhenBluetoothIsOff() {
        val ev = Events()
        val scanner = PaxGLComm.createBtScanner(ctx)
        // Three ways to end a scan, each expected to give exactly one finished: starting with
        // Bluetooth off, Bluetooth turning off mid-scan, and an adapter reported as unsupported.
        shadowOf(adapter).setEnabled(false)
        scanner.start(ev, 30)
        until { ev.log == listOf("finished") }
        shadowOf(adapter).setEnabled(true)
        scanner.start(ev, 30)
        until { adapter.isDiscovering }
        shadowOf(adapter).setEnabled(false)
        until { ev.log.size == 2 }
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        scanner.start(ev, 30)
        until { ev.log.size == 3 }
        assertEquals(listOf("finished", "finished", "finished"), ev.log)
    }

    /**
     * Has a remote device connect to the server socket and returns the socket the server's accept
     * hands out; its shadow streams then act as the peer.
     */
    private fun accept(ss: BluetoothServerSocket) =
        Shadow.extract<ShadowBluetoothServerSocket>(ss).deviceConnected(remote("00:00:00:00:00:09"))

    /**
     * Reads the server's private serverSocket field so the test can connect to it.
     */
    private fun serverSocket(server: Any) =
        server.javaClass.getDeclaredField("serverSocket").apply { isAccessible = true }.get(server) as BluetoothServerSocket

    /** The peer sends "hello" and gets back what the comm sends. */
    private fun exchange(c: IComm, s: BluetoothSocket) {
        val peer = Shadow.extract<ShadowBluetoothSocket>(s)
        assertEquals(EConnectStatus.CONNECTED, c.connectStatus)
        // Bytes written to the feeder are what the comm reads from its socket; readNBytes below
        // blocks until the comm's send has reached the sink.
        peer.inputStreamFeeder.write("hello".toByteArray())
        assertEquals("hello", String(c.recv(5)))
        c.send("olleh".toByteArray())
        assertEquals("olleh", String(peer.outputStreamSink.readNBytes(5)))
    }

    /** A peer that connects after shutdown is closed by the accept loop, which then ends. */
    private fun refusedAfterShutdown(ss: BluetoothServerSocket) = accept(ss).let { s -> until { runCatching { s.connect() }.isFailure } }

    @Test
    fun btServerHandsPeerAWorkingCommAndShutsDown() {
        val ev = Events()
        // A limit of 2 peers; the second start while running must only report ERROR_IS_RUNNING.
        val server = PaxGLComm.createBtServer(ctx, 2, ev)
        server.start()
        until { "started" in ev.log }
        server.start()
        val ss = serverSocket(server)
        val s = accept(ss)
        until { ev.comms.isNotEmpty() }
        val c = ev.comms[0]
        exchange(c, s)
        // The peer sends "ab" and ends its stream: recv(5) returns the 2 bytes that came, and the
        // next recv fails with code 3 because nothing is left.
        Shadow.extract<ShadowBluetoothSocket>(s).inputStreamFeeder.apply { write("ab".toByteArray()); close() }
        assertEquals("ab", String(c.recv(5)))
        assertEquals(3, code { c.recv(1) })
        server.shutdown()
        until { "stopped" in ev.log }
        refusedAfterShutdown(ss)
        assertEquals(listOf("started", "ERROR_IS_RUNNING", "connected", "shutting", "stopped"), ev.log)
    }

    @Test
    fun rfcommServerServesPeersUpToItsLimitAndStops() {
        val ev = Events()
        // A limit of one peer in secure mode; start must also ask the user to make the device
        // discoverable.
        val server = PaxGLComm.createRfcommServer(ctx, 1, ev, true)
        server.start()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(ctx).nextStartedActivity.action)
        until { "started" in ev.log }
        server.start()
        val ss = serverSocket(server)
        val s1 = accept(ss)
        until { ev.comms.size == 1 }
        exchange(ev.comms[0], s1)
        val s2 = accept(ss)
        // A second peer beyond the limit is reported and its socket ends up not connected.
        until { "ERROR_MAX_CONNECTION" in ev.log && !s2.isConnected }
        // Disconnecting the first comm frees its slot: its send then fails with code 2 and the
        // next peer is accepted.
        ev.comms[0].disconnect()
        assertEquals(2, code { ev.comms[0].send(byteArrayOf(1)) })
        accept(ss)
        until { ev.comms.size == 2 }
        assertEquals(EConnectStatus.CONNECTED, ev.comms[1].connectStatus)
        server.stop()
        until { "stopped" in ev.log }
        // stop also disconnects the comm still in use.
        assertEquals(EConnectStatus.DISCONNECTED, ev.comms[1].connectStatus)
        refusedAfterShutdown(ss)
        assertEquals(listOf("started", "ERROR_IS_RUNNING", "connected", "ERROR_MAX_CONNECTION", "connected", "shutting", "stopped"), ev.log)
    }

    /** After a failed start, or a stop before the server listened, a later start works. */
    @Test
    fun btServersReportStartErrors() {
        val ev = Events()
        // A limit of 0 peers is refused with ERROR_PARAM.
        val bad = PaxGLComm.createBtServer(ctx, 0, ev)
        bad.start()
        until { ev.log == listOf("ERROR_PARAM") }
        bad.shutdown()
        // Waits for the shutdown thread so the next start doesn't race it; the repeated
        // ERROR_PARAM shows a refused start leaves the server able to try again.
        joinShutdown(bad)
        bad.start()
        until { ev.log == listOf("ERROR_PARAM", "ERROR_PARAM") }
        // With Bluetooth off the RFCOMM server fails to start, and with Bluetooth reported
        // unsupported the other server can't listen.
        shadowOf(adapter).setEnabled(false)
        val rfcomm = PaxGLComm.createRfcommServer(ctx, 1, ev, false)
        rfcomm.start()
        until { "ERR_START" in ev.log }
        rfcomm.stop()
        joinShutdown(rfcomm)
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val bt = PaxGLComm.createBtServer(ctx, 1, ev)
        bt.start()
        until { "ERROR_LISTENING" in ev.log }
        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        // Once Bluetooth is back, both servers start, adding two started entries to make six.
        shadowOf(adapter).setEnabled(true)
        bt.start()
        rfcomm.start()
        until { ev.log.size == 6 }
        assertEquals(listOf("ERROR_PARAM", "ERROR_PARAM", "ERR_START", "ERROR_LISTENING", "started", "started"), ev.log)
        // Stops both so no listening thread outlives the test.
        bt.shutdown()
        rfcomm.stop()
        until { ev.log.count { it == "stopped" } == 2 }
    }

    private fun usbDevice(name: String, vendor: Int, product: Int, vararg classes: Int): UsbDevice {
        // One interface per class, each with an IN endpoint 0x81 and an OUT endpoint 0x01, both
        // bulk with 64-byte packets; the device is registered with permission granted.
        val intfs = classes.mapIndexed { i, cls ->
            UsbInterface(i, 0, null, cls, 0, 0).apply { setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x01, 2, 64, 0))) }
        }
        val config = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(intfs.toTypedArray<Parcelable>()) }
        return UsbDevice.Builder(name, vendor, product, 0, 0, 0, null, null, "1", arrayOf(config), null, false, false, false, false, false)
            .build(IUsbSerialReader.Default()).also { shadowOf(usb).addOrUpdateUsbDevice(it, true) }
    }

    /**
     * A device with a communication interface and a CDC data interface.
     */
    private fun cdcDevice() = usbDevice("/dev/bus/usb/001/002", 0x0403, 0x6001, UsbConstants.USB_CLASS_COMM, UsbConstants.USB_CLASS_CDC_DATA)

    private fun usbExchange(c: ICommUsbHost) {
        // Queued before connect, so the first recv finds it waiting.
        UsbPeer.queue("hello")
        c.connect()
        assertEquals(EConnectStatus.CONNECTED, c.connectStatus)
        c.send("ping".toByteArray())
        assertEquals("ping", UsbPeer.received())
        // recv(3) leaves "lo" queued, which the non-blocking read then returns.
        assertEquals("hel", String(c.recv(3)))
        assertEquals("lo", String(c.recvNonBlocking()))
        UsbPeer.queue("x".repeat(1024) + "y")
        // 1025 bytes may need more than one non-blocking read, so two reads are joined before
        // comparing.
        assertEquals("x".repeat(1024) + "y", String(c.recvNonBlocking().let { it + c.recvNonBlocking() }))
        // reset discards this queued data, so the later recv sees only "ab".
        UsbPeer.queue("stale")
        c.reset()
        c.recvTimeout = 300
        UsbPeer.queue("ab")
        // Asks for 4 with 2 available: the 300 ms timeout ends recv, which returns what came.
        assertEquals("ab", String(c.recv(4)))
        c.disconnect()
        assertEquals(EConnectStatus.DISCONNECTED, c.connectStatus)
    }

    @Test
    fun usbHostExchangesOverBulkEndpoints() {
        cdcDevice()
        val c = PaxGLComm.createUsbHost(ctx)
        val info = c.peerDevice.single()
        assertFalse(info.isPaxDevice)
        // Two interfaces, as built by cdcDevice.
        assertEquals(2, info.deviceInterfaces.size)
        usbExchange(c)
    }

    @Test
    fun usbHostExchangesOverPosvcom() {
        UsbPeer.posvcom = true
        cdcDevice()
        // With both devices attached, only the vendor-specific one is expected to report
        // isPaxDevice.
        usbDevice("/dev/bus/usb/001/003", 0x1234, 0x0101, UsbConstants.USB_CLASS_VENDOR_SPEC)
        val c = PaxGLComm.createUsbHost(ctx)
        val info = c.peerDevice.single { it.isPaxDevice }
        // Selects that device's only interface with bulk transfer, so traffic runs through Posvcom
        // commands.
        c.setUsbDevice(info.device, info.deviceInterfaces[0], UsbConstants.USB_ENDPOINT_XFER_BULK)
        usbExchange(c)
        // Connects again after usbExchange's disconnect.
        c.connect()
        assertEquals(2, code { c.send(ByteArray(5000)) }) // the peer reports room for 4096 bytes
    }

    @Test
    fun usbConnectFailsWithoutDeviceOrPermission() {
        // A 100 ms connect timeout keeps the failing connects short.
        val c = PaxGLComm.createUsbHost(ctx).apply { connectTimeout = 100 }
        // No device attached: connect fails with code 1.
        assertEquals(1, code { c.connect() })
        shadowOf(usb).revokePermission(cdcDevice(), ctx.packageName)
        ctx.applicationInfo.targetSdkVersion = 35 // receivers of non-system broadcasts must say whether they are exported
        // Set only around this connect and cleared in finally so other tests run without the
        // check.
        System.setProperty("robolectric.validateReceiverExportFlags", "true")
        try { assertEquals(1, code { c.connect() }) } finally { System.clearProperty("robolectric.validateReceiverExportFlags") }
        // The failed connects leave the channel disconnected.
        assertEquals(EConnectStatus.DISCONNECTED, c.connectStatus)
        // Without the USB host feature no peer devices are listed.
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, false)
        assertTrue(c.peerDevice.isEmpty())
    }

    @Test
    fun usbRecvCancelsAndDetachDisconnects() {
        // A second device with no interfaces, used to show that detaching another device leaves
        // the channel alone.
        val other = usbDevice("/dev/bus/usb/001/004", 0x0403, 0x6002)
        val dev = cdcDevice()
        val c = PaxGLComm.createUsbHost(ctx)
        // Uses the CDC data interface, index 1.
        c.setUsbDevice(dev, c.peerDevice.single { it.device == dev }.deviceInterfaces[1], UsbConstants.USB_ENDPOINT_XFER_BULK)
        c.connect()
        // Code 7 from a recv cancelled while it waits.
        assertEquals(7, cancelledRecvCode(c))
        for (d in listOf(other, dev)) {
            shadowOf(usb).removeUsbDevice(d)
            // The detach broadcast is delivered by idling the main looper; only detaching the
            // connected device disconnects.
            ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(if (d == dev) EConnectStatus.DISCONNECTED else EConnectStatus.CONNECTED, c.connectStatus)
        }
        // After the detach, send fails with 2 and recv with 3.
        assertEquals(2, code { c.send(byteArrayOf(1)) })
        assertEquals(3, code { c.recv(1) })
    }

    @Test
    fun usbConnectWakesOnThePermissionAnswer() {
        val dev = cdcDevice()
        shadowOf(usb).revokePermission(dev, ctx.packageName)
        // A 60 s timeout, so connect can only finish in time through the permission answer.
        val c = PaxGLComm.createUsbHost(ctx).apply { connectTimeout = 60000 }
        // connect runs on a daemon thread; the FutureTask keeps its code for the main thread.
        val connect = FutureTask { code { c.connect() } }
        val t = thread(isDaemon = true) { connect.run() }
        val answer = Intent("com.android.usbcontroller.USB_PERMISSION").setPackage(ctx.packageName)
        var pi: PendingIntent? = null
        // FLAG_NO_CREATE returns null until a matching PendingIntent exists, so this waits until
        // connect has asked for permission and its thread is in a timed wait.
        until { t.state == Thread.State.TIMED_WAITING &&
            PendingIntent.getBroadcast(ctx, 0, answer, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE).also { pi = it } != null }
        // Grants the permission before answering, so the woken connect can open the device.
        shadowOf(usb).addOrUpdateUsbDevice(dev, true)
        // Answers through connect's own PendingIntent, with the device and granted set to true.
        pi!!.send(ctx, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, dev).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        until { connect.isDone }
        // -1 means connect returned without throwing.
        assertEquals(-1, connect.get())
        assertEquals(EConnectStatus.CONNECTED, c.connectStatus)
        c.disconnect()
    }
}
