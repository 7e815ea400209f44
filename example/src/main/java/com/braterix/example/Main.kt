/*
 * Hosts the whole example inside one Robolectric test, so the SDK runs against an Android
 * application. main runs that test through JUnitCore and turns its result into the exit code. The
 * test starts a local payment API server and points the SDK's URL properties at it. It then
 * connects twice, runs the logging and payment jobs, disconnects, runs the device jobs, and ends
 * with the comm and device-access demos. PrintingCallback turns each callback-based SDK call into
 * a blocking step.
 */
package com.braterix.example

import com.braterix.mpos.models.MerchantData
import com.braterix.mpos.sdk.MPOSBraterix
import com.braterix.mpos.sdk.MPOSConnectionCallback
import com.braterix.stubs.paymentapi.PaymentApiServer
import com.paxsz.easylink.api.EasyLinkSdkManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Prints each callback message of one SDK call and waits for its end. */
class PrintingCallback(private val job: String) : MPOSConnectionCallback {
    /**
     * onSuccess and onError count the latch down, but onProcessing does not. The latch keeps its
     * state, so a result delivered inside the SDK call, before await runs, is not lost. A second
     * result does nothing.
     */
    private val done = CountDownLatch(1)
    override fun onSuccess() { println("$job: success"); done.countDown() }
    override fun onError(errorMessage: String) { println("$job: error: $errorMessage"); done.countDown() }
    override fun onProcessing(currentStepMessage: String) = println("$job: $currentStepMessage")
    /**
     * Waits up to 60 s and throws IllegalStateException if no result arrived; it returns this
     * callback through apply.
     */
    fun await() = apply { check(done.await(60, TimeUnit.SECONDS)) { "$job: no result" } }
}

/** The example as one Robolectric run, so the SDK has an Android host. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val server = PaymentApiServer("example-user", "example-password").apply { addMerchant("MU-EXAMPLE", 500_000) }.start()
        // These properties are set before MPOSBraterix is constructed below.
        System.setProperty("braterix.cpo.url", server.baseUrl)
        System.setProperty("braterix.api.url", server.baseUrl)
        System.setProperty("braterix.rki.test.host", "localhost")
        try {
            val app = RuntimeEnvironment.getApplication()
            val merchant = MerchantData("MU-EXAMPLE", "MID-EXAMPLE", "DEVICE-1", userId = "example-user", password = "example-password")
            val sdk = MPOSBraterix(app, merchant)

            // The new reader runs an older application: the first connect updates it and asks to reconnect.
            PrintingCallback("connect").also { sdk.connect("D135-12345678", "00:11:22:33:44:55", it) }.await()
            // Polls every 20 ms, with no time limit, until the SDK reports the reader disconnected
            // after the first connect.
            while (sdk.isConnected()) Thread.sleep(20)
            PrintingCallback("reconnect").also { sdk.connect("D135-12345678", "00:11:22:33:44:55", it) }.await()
            loggingJobs(app, sdk, merchant, "12345678")
            runBlocking { paymentJobs(sdk, EasyLinkSdkManager.getInstance(app), server) }
            PrintingCallback("disconnect").also { sdk.disconnect(it) }.await()

            runBlocking { deviceJobs(sdk, "D135-12345678", "00:11:22:33:44:55") }
            println("connected: ${sdk.isConnected()}")

            println("comm helpers: ${commDemo(app)}")
            println("device access layer: ${neptuneDemo(app)}")
        } finally {
            server.stop()
        }
    }
}

fun main() {
    val result = JUnitCore.runClasses(ExampleRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
