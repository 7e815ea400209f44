package com.braterix.mpos.logging

import android.content.ContextWrapper
import android.util.Log
import com.braterix.mpos.models.TransactionType
import com.braterix.mpos.reader.EasyLinkReader
import com.braterix.mpos.sdk.EMVDetails
import com.braterix.mpos.sdk.MPOSBraterix
import com.braterix.mpos.sdk.connected
import com.braterix.mpos.sdk.merchant
import com.braterix.mpos.sdk.readerApp
import com.braterix.mpos.utils.CapkIncidentType
import com.braterix.mpos.utils.MposLogger
import com.paxsz.easylink.api.EasyLinkSdkManager
import com.paxsz.easylink.device.DeviceInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun entries(msg: String) = ShadowLog.getLogsForTag("MPOS-SDK").filter { it.msg.startsWith(msg) }
    private fun entry(msg: String) = entries(msg).single()
    private fun await(msg: String, count: Int = 1) {
        val end = System.currentTimeMillis() + 30_000
        while (entries(msg).size < count && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Before
    fun init() {
        LoggingManager.globalAttributes.set(emptyMap())
        MposLogger.initialize(app, "SN1", "TEST", "mid", "dev", "svc", null, mapOf("extra" to "x"))
        ShadowLog.clear()
    }

    @Test
    fun mposLoggerEntriesReachAndroidLogAtTheirLevelWithSettings() {
        MposLogger.setDeviceSerial("SN2")
        MposLogger.debug("d", "ctx")
        MposLogger.info("i", "ctx")
        MposLogger.warning("w", "ctx")
        MposLogger.error("e", "ctx", attributes = mapOf("k" to 1))
        assertEquals(listOf(Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR), listOf("d", "i", "w", "e").map { entry("$it {").type })
        val attrs = listOf("module=mpos-sdk", "device_serial=SN2", "merchant_id=mid", "device_id=dev", "environment=TEST",
            "app_version=3.9.0", "service_name=svc", "extra=x", "android_version=15", "context=ctx", "k=1")
        attrs.forEach { assertTrue(it, entry("e {").msg.contains(it)) }
    }

    @Test
    fun loggingManagerMergesGlobalAndCallerAttributes() {
        LoggingManager.addGlobalAttributes(mapOf("g" to 1))
        LoggingManager.getLogger("T").logInfo("i", null, hashMapOf("c" to 2))
        val msg = ShadowLog.getLogsForTag("T").single().msg
        assertTrue(msg, msg.contains("g=1") && msg.contains("c=2") && msg.contains("device_serial=SN1"))
    }

    @Test
    fun loggingManagerRefusesNonApplicationContextAndFallsBackBeforeBackend() {
        val notApp = object : ContextWrapper(app) { override fun getApplicationContext() = this }
        assertThrows(IllegalArgumentException::class.java) {
            LoggingManager.initialize(notApp, "TEST", "svc", "SN1", null, emptyMap())
        }
        LoggingManager.backend = null
        assertTrue(LoggingManager.getLogger("T") is FallbackLogger)
        initializeBackend()
        assertTrue(LoggingManager.getLogger("T") is DatadogLogger)
    }

    @Test
    fun logTransactionIsErrorOnlyWithFailureAndCode() {
        MposLogger.logTransaction("declined", TransactionType.SALE, 100, success = false, errorCode = "51")
        MposLogger.logTransaction("nocode", TransactionType.SALE, 100, success = false)
        MposLogger.logTransaction("ok", TransactionType.SALE, 100, transactionId = "t1", success = true)
        assertEquals(listOf(Log.ERROR, Log.INFO, Log.INFO), listOf("declined", "nocode", "ok").map { entry(it).type })
        assertTrue(entry("declined").msg.contains("error_code=51"))
    }

    @Test
    fun capkIncidentLevelIdAndActionFollowTheIncidentType() {
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        listOf(
            Triple(CapkIncidentType.MISSING, Log.ERROR, "CRITICAL CAPK INCIDENT: CAPK missing"),
            Triple(CapkIncidentType.EXPIRED_UPDATE, Log.ERROR, "HIGH PRIORITY CAPK INCIDENT: CAPK expired"),
            Triple(CapkIncidentType.VALIDATION_FAILED, Log.WARN, "CAPK WARNING: CAPK validation failed"),
            Triple(CapkIncidentType.LOAD_FAILED, Log.INFO, "CAPK SUCCESS: CAPK load failed"),
        ).forEach { (type, level, msg) ->
            MposLogger.logCapkIncident(type, "92", "Visa", "A0000000031010")
            val e = entry(msg)
            assertEquals(level, e.type)
            assertTrue(e.msg.contains("incident_id=CAPK_${day}_A0000000031010_92_${type.name}"))
        }
        assertTrue(entry("CRITICAL").msg.contains("action_required=Add CAPK AID A0000000031010 Index 92 to terminal configuration"))
        assertTrue(entry("CRITICAL").msg.contains("escalation_needed=true"))
    }

    @Test
    fun failedChipTransactionLogsCapkIncidentFromTheCard() {
        val easyLink = EasyLinkSdkManager.getInstance(app)
        easyLink.connect(DeviceInfo(DeviceInfo.CommType.BLUETOOTH, "D135-1", "00:11"))
        easyLink.presentCard(3, "", "4111111111111111=2512", 0, 0x92, listOf("VISA CREDIT" to "A0000000031010"))
        assertEquals(0, easyLink.startTransaction())
        EMVDetails(EasyLinkReader(easyLink)).logEMVCertificationData(false, "CAPK not found", "t1")
        val e = entry("CRITICAL CAPK INCIDENT: CAPK missing - Index: 92")
        assertTrue(e.msg, e.msg.contains("emv_aid=A0000000031010") && e.msg.contains("transaction_id=t1"))
    }

    @Test
    fun debugReportLogsVersionKeysConfigAndTerminalInfo() {
        val sdk = MPOSBraterix(readerApp(), merchant())
        sdk.connected()
        await("Debug Data")
        sdk.sendDebugReport()
        await("Debug Data", 2)
        val report = entries("Debug Data").last().msg
        listOf("Version Info=SDK Version:\n${EasyLinkSdkManager.getInstance(app).getVersionName()}\n\nTerminal Info:\nEasyLink Lite 1.06.0032_20241210 ReaderOS",
            "RKI=[RKIKeysObject(returnCode=1402, keyIndex=1", "RKIKeysObject(returnCode=0, keyIndex=2, kcv=", "Config Data=getAllConfigData:",
            "PIN_ENCRYPTION_TYPE ret = 0\ndata:02020102", "Terminal Info=All Terminal Info:\ntag: 0101, value: 12345678\ntag: 0102, value: 0135").forEach { assertTrue(it, report.contains(it)) }
    }
}
