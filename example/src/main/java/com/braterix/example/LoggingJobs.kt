/*
 * Drives MposLogger directly with one entry per level, a failed sale and a CAPK incident. It then
 * checks that the SDK's debug report reaches the Android log. The check counts Robolectric
 * ShadowLog entries under the MPOS-SDK tag whose message starts with Debug Data, so it depends on
 * ShadowLog recording log calls during the run.
 */
package com.braterix.example

import android.app.Application
import com.braterix.common.networking.models.CardReadMethod
import com.braterix.mpos.models.MerchantData
import com.braterix.mpos.models.TransactionType
import com.braterix.mpos.sdk.MPOSBraterix
import com.braterix.mpos.utils.CapkIncidentType
import com.braterix.mpos.utils.MposLogger
import org.robolectric.shadows.ShadowLog

/** Logging jobs, while [sdk] is connected: each level, a transaction, a CAPK incident, the debug report. */
fun loggingJobs(app: Application, sdk: MPOSBraterix, merchant: MerchantData, serial: String) {
    println("-- MposLogger.initialize, setDeviceSerial")
    MposLogger.initialize(app, serial, merchant.env.name, merchant.merchantId, merchant.deviceId, app.packageName,
        null, mapOf("example" to "issue9"))
    MposLogger.setDeviceSerial(serial)
    println("-- one entry at each level")
    MposLogger.debug("Example debug entry", "example")
    MposLogger.info("Example info entry", "example")
    MposLogger.warning("Example warning entry", "example")
    MposLogger.error("Example error entry", "example")
    println("-- logTransaction (a declined sale: error level)")
    MposLogger.logTransaction("Transaction failed: declined", TransactionType.SALE, 1000, CardReadMethod.CARD_CHIP,
        "tx-example", success = false, errorCode = "51")
    println("-- logCapkIncident (missing CAPK: critical)")
    MposLogger.logCapkIncident(CapkIncidentType.MISSING, "92", "Visa", "A0000000031010")
    println("-- sendDebugReport")
    fun reports() = ShadowLog.getLogsForTag("MPOS-SDK").count { it.msg.startsWith("Debug Data") }
    // The count is taken before the call, so reports logged earlier are not mistaken for this one.
    val before = reports()
    sdk.sendDebugReport()   // runs on an IO thread: wait up to 10 s for its line
    val end = System.currentTimeMillis() + 10_000
    // Polls every 20 ms until the count rises or the 10 s deadline passes; the next line tells
    // these two cases apart by comparing the count again.
    while (reports() == before && System.currentTimeMillis() < end) Thread.sleep(20)
    println("sendDebugReport: ${if (reports() > before) "logged" else "no report within 10 s"}")
}
