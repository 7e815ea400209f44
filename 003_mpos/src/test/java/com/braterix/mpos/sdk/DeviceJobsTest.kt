package com.braterix.mpos.sdk

import android.content.Context
import com.braterix.common.cardutilities.utilities.ByteTools
import com.braterix.mpos.models.EnvEnum
import com.braterix.mpos.models.MerchantData
import com.paxsz.easylink.api.EasyLinkSdkManager
import com.paxsz.easylink.model.DataModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Records what a connection callback receives; await() waits for onSuccess or onError. */
internal class Calls : MPOSConnectionCallback {
    private val done = CountDownLatch(1)
    val steps = CopyOnWriteArrayList<String>()
    val errors = CopyOnWriteArrayList<String>()
    @Volatile var success = false
    override fun onSuccess() { success = true; done.countDown() }
    override fun onError(errorMessage: String) { errors += errorMessage; done.countDown() }
    override fun onProcessing(currentStepMessage: String) { steps += currentStepMessage }
    fun await() = apply { assertTrue(done.await(30, TimeUnit.SECONDS)) }
}

internal fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(20) }
}

internal const val SERIAL = "12345678"

internal fun readerApp(): Context = RuntimeEnvironment.getApplication().also {
    System.setProperty("braterix.rki.test.host", "localhost")
    System.setProperty("braterix.rki.prod.host", "localhost")
    System.setProperty("braterix.rki.prod.port", "6001")
}

internal fun merchant(env: EnvEnum = EnvEnum.SB) = MerchantData("merchant", "mid", "device", env = env, userId = "user", password = "pass")

/** Connects; a new stand-in reader is first updated to the SDK's reader application, which ends that connect. */
internal fun MPOSBraterixInterface.connected(name: String = "D135-$SERIAL"): Calls {
    var calls = Calls().also { connect(name, "00:11:22:33:44:55", it) }.await()
    if (calls.errors == listOf("Device OS updated — please reconnect.")) {
        waitFor { !isConnected() }
        calls = Calls().also { connect(name, "00:11:22:33:44:55", it) }.await()
    }
    return calls.also { assertTrue(it.errors.toString(), it.success) }
}

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    private lateinit var app: Context
    private lateinit var sdk: MPOSBraterix

    @Before
    fun setUp() {
        app = readerApp()
        sdk = MPOSBraterix(app, merchant())
    }

    @Test
    fun connectSetsUpTheReader() {
        val connect = sdk.connected()
        assertEquals(listOf<String>(), connect.errors)
        assertTrue(connect.steps.containsAll(listOf("Downloading EMV files to device", "Download progress: 100%",
            "All files downloaded successfully", "Keys not found, starting remote key injection…",
            "RKI successful: Key injection completed successfully", "Finished Configuring")))
        assertTrue(sdk.getDeviceRKIStatus(SERIAL) && runBlocking { sdk.isRKIInjected() })
        val encryption = ByteArrayOutputStream()
        EasyLinkSdkManager.getInstance(app).getData(DataModel.DataType.CONFIGURATION_DATA, ByteTools.str2Bcd("0205"), encryption)
        assertEquals("04", ByteTools.bcd2Str(encryption.toByteArray()))
        waitFor { ShadowLog.getLogsForTag("MPOS-SDK").any { it.msg.startsWith("Debug Data") && "All Terminal Info:" in it.msg } }
    }

    @Test
    fun connectFailures() {
        val blank = Calls().also { sdk.connect("D135-$SERIAL", "", it) }.await()
        assertTrue(blank.errors.single().startsWith("Failed to connect: "))
        assertFalse(sdk.isConnected())

        val outdated = Calls().also { sdk.connect("D135-$SERIAL", "00:11", it) }.await()
        assertEquals(listOf("Device OS updated — please reconnect."), outdated.errors)
        assertTrue("Device OS outdated — updating…" in outdated.steps)
        waitFor { !sdk.isConnected() }
    }

    @Test
    fun resetDeviceClearsFilesKeysAndLink() {
        sdk.connected()
        val reset = Calls().also { runBlocking { sdk.resetDevice(it) } }.await()
        assertTrue(reset.success)
        assertTrue("Download progress: 100%" in reset.steps)
        assertTrue(reset.steps.any { it.startsWith("Device RKI unbind from Sandbox successful") })
        assertFalse(File(app.filesDir, "app/emv_param_v1.0.31.emv").exists())
        assertFalse(app.getSharedPreferences("config", 0).getBoolean("file_upload_emv_param_v1.0.31.emv", true))
        assertFalse(sdk.getDeviceRKIStatus(SERIAL))
        assertFalse(sdk.isConnected())
    }

    @Test
    fun manualRkiInjectsKeys() = runBlocking {
        sdk.connected()
        assertTrue(sdk.performManualRKI(Calls()))
        assertTrue(sdk.performManualRKI(Calls(), "localhost", "7000"))
        assertEquals("CN=localhost:6000\nCN=localhost:7000", sdk.getCertificateList())
        val bad = Calls()
        assertFalse(sdk.performManualRKI(bad, "", "7000"))
        assertTrue(bad.steps.toString(), bad.steps.any { it.startsWith("Manual RKI failed: ") })
    }

    @Test
    fun keysCertificatesAndUnbind() = runBlocking {
        sdk.connected()
        assertTrue(sdk.isRKIInjected())
        assertEquals("CN=localhost:6000", sdk.getCertificateList())
        val unbind = Calls()
        assertTrue(sdk.unbindDeviceFromAllRKIServers(unbind))
        assertTrue(unbind.steps.toString(), unbind.steps.any { it.startsWith("Device RKI unbind from Sandbox successful") })
        assertFalse(sdk.isRKIInjected())
        assertEquals("", sdk.getCertificateList())
        assertFalse(sdk.getDeviceRKIStatus(SERIAL))
    }

    @Test
    fun rkiStatusBySerial() {
        sdk.connected()
        assertEquals("SB", app.getSharedPreferences("config", 0).getString("rki_injected_env_$SERIAL", null))
        assertEquals(setOf(SERIAL), sdk.getAllDevicesRKIStatus())
        assertFalse(sdk.getDeviceRKIStatus(""))
        sdk.clearDeviceRKIStatus("")
        assertTrue(sdk.getDeviceRKIStatus(SERIAL))
        sdk.clearDeviceRKIStatus(SERIAL)
        assertFalse(sdk.getDeviceRKIStatus(SERIAL))
        Calls().also { sdk.disconnect(it) }.await()
        sdk.connected()
        assertEquals(setOf(SERIAL), sdk.getAllDevicesRKIStatus())
        sdk.clearAllDevicesRKIStatus()
        assertEquals(setOf<String>(), sdk.getAllDevicesRKIStatus())
    }

    @Test
    fun connectionState() {
        assertFalse(sdk.isConnected())
        assertEquals(null, sdk.getConnectedDeviceName())
        val skipped = Calls().also { sdk.disconnect(it) }.await()
        assertEquals(listOf("Disconnect skipped — device not in connected state"), skipped.errors)
        sdk.connected()
        assertEquals("D135-$SERIAL", sdk.getConnectedDeviceName())
        assertEquals(listOf("Device already connected."), Calls().also { sdk.connect("D135-$SERIAL", "00:11:22:33:44:55", it) }.await().errors)
        sdk.disconnect()
        waitFor { !sdk.isConnected() }
    }
}
