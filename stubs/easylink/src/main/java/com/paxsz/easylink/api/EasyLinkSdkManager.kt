// Stand-in for the card reader device's SDK: written from part 003's calls; no device, no network.
package com.paxsz.easylink.api

import android.content.Context
import android.util.Log
import com.paxsz.easylink.api.ResponseCode.ALREADY_CONNECTED
import com.paxsz.easylink.api.ResponseCode.APP_SELECT_FAILED
import com.paxsz.easylink.api.ResponseCode.CANCELLED
import com.paxsz.easylink.api.ResponseCode.CONNECT_FAILED
import com.paxsz.easylink.api.ResponseCode.DATA_NOT_FOUND
import com.paxsz.easylink.api.ResponseCode.DOWNLOAD_CANCELLED
import com.paxsz.easylink.api.ResponseCode.FILE_ERROR
import com.paxsz.easylink.api.ResponseCode.INVALID_TLV
import com.paxsz.easylink.api.ResponseCode.KEY_NOT_FOUND
import com.paxsz.easylink.api.ResponseCode.NETWORK_DISABLED
import com.paxsz.easylink.api.ResponseCode.NOT_CONNECTED
import com.paxsz.easylink.api.ResponseCode.NO_CARD
import com.paxsz.easylink.api.ResponseCode.RKI_FAILED
import com.paxsz.easylink.api.ResponseCode.RKI_NOT_BOUND
import com.paxsz.easylink.api.ResponseCode.SUCCESS
import com.paxsz.easylink.device.DeviceInfo
import com.paxsz.easylink.listener.FileDownloadListener
import com.paxsz.easylink.listener.IRKIStatusListener
import com.paxsz.easylink.listener.IReportStatusListener
import com.paxsz.easylink.model.DataModel.DataType
import com.paxsz.easylink.model.TLVDataObject
import com.paxsz.easylink.util.tlv.TLVUtils.hex
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.WeakHashMap
import java.util.zip.CRC32

/**
 * One reader kept in memory: its TLV data, downloaded files, injected keys and the card presented to it.
 * Every call answers with a return code from [ResponseCode].
 */
class EasyLinkSdkManager private constructor() {

    private class Card(val inputType: Int, val track1: String, val track2: String, val cvm: Int, val capkIndex: Int,
                       val apps: List<Pair<String, String>>)

    private class Key(val kcv: ByteArray, val ksn: ByteArray, val server: String)

    @Volatile
    var connectedDevice: DeviceInfo? = null
        private set
    private var debug = false
    private val data = DataType.entries.associateWith { HashMap<String, ByteArray>() }
    private val fileSizes = HashMap<String, Int>()
    private val parameterFiles = LinkedHashMap<String, String>()
    private val keys = HashMap<String, Key>()
    private val servers = LinkedHashSet<String>()
    private val counters = HashMap<String, Int>()
    private var appName = "Reader App"
    private var appVersion = "1.0"
    private var reportListener: IReportStatusListener? = null
    private var card: Card? = null
    private var cancelled = false

    fun setDebugMode(debug: Boolean) {
        this.debug = debug
    }

    private fun log(message: String) {
        if (debug) Log.d(TAG, message)
    }

    fun getVersionName(): String = VERSION_NAME

    fun isConnected(): Boolean = connectedDevice != null

    @Synchronized
    fun connect(deviceInfo: DeviceInfo): Int {
        log("connect ${deviceInfo.deviceName} ${deviceInfo.deviceAddress}")
        val current = connectedDevice
        return when {
            current?.deviceAddress == deviceInfo.deviceAddress -> ALREADY_CONNECTED
            current != null || deviceInfo.deviceName.isBlank() || deviceInfo.deviceAddress.isBlank() -> CONNECT_FAILED
            else -> SUCCESS.also { connectedDevice = deviceInfo }
        }
    }

    @Synchronized
    fun disconnect(): Int {
        log("disconnect")
        if (connectedDevice == null) return NOT_CONNECTED
        connectedDevice = null
        return SUCCESS
    }

    /**
     * Sends the file in blocks; a parameter file named `name_vX.ext` is then listed as `name=X` in tag 012B.
     * The application image [APP_IMAGE] is installed: its first line, `name version`, becomes the reader's
     * application (terminal info tags 0118, 0119 and 0121).
     */
    @Synchronized
    fun fileDownLoad(path: String, listener: FileDownloadListener): Int {
        log("fileDownLoad $path")
        if (connectedDevice == null) return NOT_CONNECTED
        val file = File(path)
        val bytes = try { file.readBytes() } catch (e: IOException) { return FILE_ERROR }
        val blocks = maxOf(1, (bytes.size + BLOCK_SIZE - 1) / BLOCK_SIZE)
        // Only the progress callback runs: one call per 4096-byte block, and one call for an empty
        // file. Unlike the EasyLink SDK, which transfers the file to the connected reader, this
        // stub sends no bytes out of the process.
        for (block in 1..blocks) {
            if (listener.cancelDownload()) return DOWNLOAD_CANCELLED
            listener.onDisplayStatus(block, blocks)
        }
        fileSizes[file.name] = bytes.size
        PARAMETER_FILE.matchEntire(file.name)?.let { parameterFiles[it.groupValues[1]] = it.groupValues[2] }
        if (file.name == APP_IMAGE) {
            val app = String(bytes, Charsets.UTF_8).lineSequence().first().trim()
            appName = app.substringBeforeLast(' ').trim()
            appVersion = app.substringAfterLast(' ')
        }
        return SUCCESS
    }

    /**
     * Stores each BER-TLV of [tlv]; in configuration data the reader's own tags 01xx, 02xx and 03xx take two bytes.
     * Terminal info (01xx) is read only: such TLVs are written to [rejected]. A malformed rest goes there too.
     */
    @Synchronized
    fun setData(type: DataType, tlv: ByteArray, rejected: ByteArrayOutputStream): Int {
        if (connectedDevice == null) return NOT_CONNECTED
        var i = 0
        while (i < tlv.size) {
            val start = i
            val first = tlv[i].toInt() and 0xFF
            val tagSize = if ((first and 0x1F) == 0x1F || (type == DataType.CONFIGURATION_DATA && first in 1..3)) 2 else 1
            i += tagSize
            var length = if (i < tlv.size) tlv[i++].toInt() and 0xFF else -1
            if (length > 0x80) {
                val n = length and 0x7F
                length = if (n <= 2 && i + n <= tlv.size) (i until i + n).fold(0) { l, k -> l shl 8 or (tlv[k].toInt() and 0xFF) } else -1
                i += n
            }
            if (length < 0 || length == 0x80 || i + length > tlv.size) {
                rejected.write(tlv, start, tlv.size - start)
                return INVALID_TLV
            }
            val tag = hex(tlv.copyOfRange(start, start + tagSize))
            if (type == DataType.CONFIGURATION_DATA && tag.startsWith("01")) rejected.write(tlv, start, i + length - start)
            else data.getValue(type)[tag] = tlv.copyOfRange(i, i + length)
            i += length
        }
        return SUCCESS
    }

    @Synchronized
    fun getData(type: DataType, tag: ByteArray, out: ByteArrayOutputStream): Int {
        if (connectedDevice == null) return NOT_CONNECTED
        out.write(stored(type)[hex(tag)] ?: return DATA_NOT_FOUND)
        return SUCCESS
    }

    /** Adds one object per tag found, in the order asked; any tag not found gives [ResponseCode.DATA_NOT_FOUND]. */
    @Synchronized
    fun getData(type: DataType, tags: List<ByteArray>, out: MutableList<TLVDataObject>): Int {
        if (connectedDevice == null) return NOT_CONNECTED
        val stored = stored(type)
        var result = SUCCESS
        for (tag in tags) {
            val value = stored[hex(tag)]
            if (value == null) result = DATA_NOT_FOUND else out.add(TLVDataObject(tag, value))
        }
        return result
    }

    private fun stored(type: DataType): Map<String, ByteArray> =
        if (type == DataType.CONFIGURATION_DATA) data.getValue(type) + terminalInfo() else data.getValue(type)

    private fun terminalInfo(): Map<String, ByteArray> {
        val device = connectedDevice ?: return emptyMap()
        val yes = byteArrayOf(1)
        val no = byteArrayOf(0)
        return mapOf(
            "0101" to device.deviceName.substringAfter('-').toByteArray(),
            "0102" to bytes(device.deviceName.substringBefore('-').filter(Char::isDigit)),
            "0103" to no, "0104" to no, "0105" to yes, "0106" to no, "0107" to no, "0108" to no, "0109" to no,
            "0110" to yes, "0111" to yes, "0112" to yes, "0113" to no, "0114" to no, "0115" to no, "0116" to yes,
            "0117" to bytes("0240"),
            "0118" to appName.toByteArray(), "0119" to appVersion.toByteArray(),
            "0120" to "libapp.so".toByteArray(), "0121" to appVersion.toByteArray(),
            "0122" to "libpub.so".toByteArray(), "0123" to OS_VERSION.toByteArray(),
            "0124" to bytes("100"),
            "0125" to (FILE_SPACE - fileSizes.values.sum()).toString().toByteArray(),
            "0126" to OS_NAME.toByteArray(), "0127" to OS_VERSION.toByteArray(), "0128" to yes,
            "0129" to bytes(SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())),
            "012B" to parameterFiles.entries.joinToString(",") { "${it.key}=${it.value}" }.toByteArray(),
        )
    }

    /** Key info: the key index, the 4-byte check value and the 10-byte KSN. */
    @Synchronized
    fun getKeyInfo(keyType: Byte, keyIndex: Byte, out: ByteArrayOutputStream): Int {
        if (connectedDevice == null) return NOT_CONNECTED
        val key = keys["$keyType/$keyIndex"] ?: return KEY_NOT_FOUND
        out.write(keyIndex.toInt())
        out.write(key.kcv)
        out.write(key.ksn)
        return SUCCESS
    }

    /** Binds the reader to the key server at host:port and stores the key it injects (type 16, index 2). */
    @Synchronized
    fun rkiRemoteKeyDownLoad(host: String, port: String, listener: IRKIStatusListener): Int {
        val checked = checkServer(host, port, listener)
        if (checked != SUCCESS) return checked
        val server = "$host:$port"
        val serial = connectedDevice!!.deviceName
        // No key server is contacted here, unlike a real remote key download. The check value is
        // the CRC32 of host:port and the device name together. The 10-byte KSN is the CRC32 of
        // each of the two on its own, followed by two zero bytes.
        val key = Key(crc(server.toByteArray(), serial.toByteArray()), crc(server.toByteArray()) + crc(serial.toByteArray()) + ByteArray(2), server)
        keys[TIK] = key
        servers.add(server)
        listener.onDisplayStatus("Key injected, KSN ${hex(key.ksn)}")
        return SUCCESS
    }

    @Synchronized
    fun rkiUnBindDevice(host: String, port: String, listener: IRKIStatusListener): Int {
        val checked = checkServer(host, port, listener)
        if (checked != SUCCESS) return checked
        val server = "$host:$port"
        if (!servers.remove(server)) return RKI_NOT_BOUND
        keys.values.removeAll { it.server == server }
        listener.onDisplayStatus("Device unbound from $server")
        return SUCCESS
    }

    private fun checkServer(host: String, port: String, listener: IRKIStatusListener): Int {
        if (connectedDevice == null) return NOT_CONNECTED
        if (host.isBlank() || port.toIntOrNull() !in 1..65535) return RKI_FAILED
        if (!listener.isNetworkEnable()) return NETWORK_DISABLED
        listener.onDisplayStatus("Connecting to key server $host:$port")
        return SUCCESS
    }

    /** One line `CN=host:port` for each key server the reader is bound to. */
    @Synchronized
    fun rkiGetCertList(certs: StringBuffer, listener: IRKIStatusListener): Int {
        if (connectedDevice == null) return NOT_CONNECTED
        listener.onDisplayStatus("Reading certificate list")
        servers.joinTo(certs, "\n") { "CN=$it" }
        return SUCCESS
    }

    @Synchronized
    fun registerReportStatusListener(listener: IReportStatusListener?) {
        reportListener = listener
    }

    /**
     * Stand-in only: a card at the reader for the next [startTransaction]. [inputType] and [cvm] are the codes
     * of tags 0301 (1 swipe, 3 chip, 4 contactless) and 031A; [apps] are (name, AID in hex).
     */
    @Synchronized
    fun presentCard(inputType: Int, track1: String, track2: String, cvm: Int, capkIndex: Int, apps: List<Pair<String, String>>) {
        card = Card(inputType, track1, track2, cvm, capkIndex, apps)
        (this as java.lang.Object).notifyAll()
    }

    @Synchronized
    fun sendCancel() {
        cancelled = true
        (this as java.lang.Object).notifyAll()
    }

    /** Waits for a card, then reads it into the transaction data; several applications are offered to the listener. */
    @Synchronized
    fun startTransaction(): Int {
        log("startTransaction")
        if (connectedDevice == null) return NOT_CONNECTED
        cancelled = false
        val end = System.currentTimeMillis() + CARD_WAIT_MS
        // A card comes only from presentCard, never from a physical reader. Without one, the wait
        // ends after 2 s with NO_CARD, or earlier with CANCELLED after sendCancel.
        while (card == null && !cancelled && System.currentTimeMillis() < end) {
            (this as java.lang.Object).wait(maxOf(1, end - System.currentTimeMillis()))
        }
        if (cancelled) return CANCELLED
        val card = card ?: return NO_CARD
        this.card = null
        val config = data.getValue(DataType.CONFIGURATION_DATA)
        val txn = data.getValue(DataType.TRANSACTION_DATA)
        config["0301"] = byteArrayOf(card.inputType.toByte())
        config["031A"] = byteArrayOf(card.cvm.toByte())
        if (card.inputType == SWIPE) {
            config["0304"] = card.track1.toByteArray()
            config["0305"] = card.track2.toByteArray()
            return SUCCESS
        }
        val index = if (card.apps.size < 2) 0 else reportListener
            ?.onSelectApp(null, card.inputType, card.apps.map { it.first }, card.apps.map { it.second })?.selectedIndex ?: 0
        val (name, aid) = card.apps.getOrNull(index) ?: return APP_SELECT_FAILED
        val counter = (counters[card.track2] ?: 0) + 1
        counters[card.track2] = counter
        txn["57"] = bytes(card.track2.replace('=', 'D').let { if (it.length % 2 == 0) it else it + "F" })
        txn["9F06"] = bytes(aid)
        txn["9F12"] = name.toByteArray()
        txn["8F"] = byteArrayOf(card.capkIndex.toByte())
        txn["9F22"] = byteArrayOf(card.capkIndex.toByte())
        txn["9F36"] = byteArrayOf((counter shr 8).toByte(), counter.toByte())
        txn["95"] = byteArrayOf(0, 0, (if (card.cvm == ONLINE_PIN) 0x04 else 0).toByte(), 0, 0)
        // In this stub, tag 9F26 is two CRC32 values over stored tags. Under EMV, this tag holds
        // the application cryptogram, which the chip card generates.
        txn["9F26"] = crc(*listOf("9F02", "9A", "9C", "9F36").map { txn[it] ?: ByteArray(0) }.toTypedArray()) +
            crc(txn.getValue("57"), txn.getValue("9F06"))
        return SUCCESS
    }

    @Synchronized
    fun completeTransaction(): Int = if (connectedDevice == null) NOT_CONNECTED else SUCCESS

    @Synchronized
    fun clearTransData(): Int {
        data.getValue(DataType.TRANSACTION_DATA).clear()
        data.getValue(DataType.CONFIGURATION_DATA).keys.removeAll { it.startsWith("03") }
        return SUCCESS
    }

    private fun bytes(hex: String): ByteArray {
        val digits = if (hex.length % 2 == 0) hex else "0$hex"
        return ByteArray(digits.length / 2) { digits.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    private fun crc(vararg parts: ByteArray): ByteArray {
        val value = CRC32().apply { parts.forEach(::update) }.value
        return ByteArray(4) { (value shr (24 - it * 8)).toByte() }
    }

    companion object {
        private const val TAG = "Reader"
        private const val VERSION_NAME = "1.0.0"
        private const val OS_NAME = "ReaderOS"
        private const val OS_VERSION = "1.0"
        private const val BLOCK_SIZE = 4096
        private const val FILE_SPACE = 16 * 1024 * 1024
        private const val CARD_WAIT_MS = 2000L
        private const val SWIPE = 1
        private const val ONLINE_PIN = 2
        private const val TIK = "16/2"
        private const val APP_IMAGE = "EASYLINK_LITE.bin"
        private val PARAMETER_FILE = Regex("(.+)_v(.+)\\.[^.]+")
        private val instances = WeakHashMap<Context, EasyLinkSdkManager>()

        /** One reader for each application. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): EasyLinkSdkManager =
            instances.getOrPut(context.applicationContext ?: context) { EasyLinkSdkManager() }
    }
}
