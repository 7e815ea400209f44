package com.braterix.mpos.sdk

import com.braterix.mpos.models.MerchantData
import com.paxsz.easylink.api.EasyLinkSdkManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MPOSBraterixTest {

    private class Result : MPOSConnectionCallback {
        private val done = CountDownLatch(1)
        val errors = mutableListOf<String>()
        var success = false
        override fun onSuccess() { success = true; done.countDown() }
        override fun onError(errorMessage: String) { errors += errorMessage; done.countDown() }
        override fun onProcessing(currentStepMessage: String) {}
        fun await() = apply { assertTrue(done.await(30, TimeUnit.SECONDS)) }
    }

    @Test
    fun connectsAndDisconnectsTheReader() {
        System.setProperty("braterix.rki.test.host", "localhost")
        val app = RuntimeEnvironment.getApplication()
        EasyLinkSdkManager.getInstance(app).setTerminalApp("EasyLink Lite", "1.06.0032_20241210")
        val sdk = MPOSBraterix(app, MerchantData("merchant", "mid", "device", userId = "user", password = "pass"))

        val connect = Result().also { sdk.connect("D135-12345678", "00:11:22:33:44:55", it) }.await()
        assertEquals(listOf<String>(), connect.errors)
        assertTrue(connect.success && sdk.isConnected())
        assertEquals("D135-12345678", sdk.getConnectedDeviceName())

        val again = Result().also { sdk.connect("D135-12345678", "00:11:22:33:44:55", it) }.await()
        assertEquals(listOf("Device already connected."), again.errors)

        val disconnect = Result().also { sdk.disconnect(it) }.await()
        assertTrue(disconnect.success)
        assertFalse(sdk.isConnected())
    }
}
