package com.braterix.mpos.reader

import com.braterix.mpos.models.EnvEnum
import com.braterix.mpos.sdk.Calls
import com.braterix.mpos.sdk.DownloadProgressListener
import com.braterix.mpos.sdk.MPOSFactory
import com.braterix.mpos.sdk.SERIAL
import com.braterix.mpos.sdk.connected
import com.braterix.mpos.sdk.merchant
import com.braterix.mpos.sdk.performRKIIfNeededBlock
import com.braterix.mpos.sdk.readerApp
import com.paxsz.easylink.api.EasyLinkSdkManager
import com.paxsz.easylink.device.DeviceInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {

    @Test
    fun performRkiIfNeededBranches() = runBlocking {
        val impl = MPOSFactory.create(readerApp(), merchant())
        impl.connected()
        val store = impl.rkiManager.store
        suspend fun check(expect: String) = Calls().also { impl.performRKIIfNeededBlock(it) }.steps.also {
            assertTrue(it.toString(), it.any { s -> s.endsWith(expect) })
            assertEquals(EnvEnum.SB, impl.rkiManager.getInjectionStatus(SERIAL))
        }
        val same = check("RKI has already been completed")
        assertFalse("Keys not found, starting remote key injection…" in same)
        store.markInjected(SERIAL, EnvEnum.PROD)
        check("however environment has changed").also { assertTrue("RKI successful: Key injection completed successfully" in it) }
        store.clearInjection(SERIAL)
        check("RKI successful: Key injection completed successfully")
        impl.unbindDeviceFromAllRKIServers(Calls())
        store.markInjected(SERIAL, EnvEnum.SB)
        check("however keys are not found on device")
        assertTrue(impl.isRKIInjected())
    }

    @Test
    fun parameterFilesSkippedOnlyWhenListedAndFlagged() {
        val app = readerApp()
        val sdk = MPOSFactory.create(app, merchant())
        fun cycle() = sdk.connected().steps.count { it.startsWith("Download progress") }.also { Calls().also(sdk::disconnect).await() }
        assertEquals(2, cycle())
        assertEquals(0, cycle())
        app.getSharedPreferences("config", 0).edit().putBoolean("file_upload_clss_param_v1.0.31.clss", false).commit()
        assertEquals(1, cycle())
    }

    @Test
    fun injectionStoreMarksAndClears() {
        val store = RkiInjectionStore(readerApp())
        store.markInjected("A", EnvEnum.SB)
        store.markInjected("B", EnvEnum.PROD)
        store.markInjected(" ", EnvEnum.PROD)
        assertEquals(setOf("A", "B"), store.getInjectedSerials())
        assertEquals("PROD", store.getInjectedEnvironment("B"))
        store.clearInjection("A")
        assertEquals(setOf("B"), store.getInjectedSerials())
        assertNull(store.getInjectedEnvironment("A"))
        store.clearAllInjections()
        assertEquals(setOf<String>(), store.getInjectedSerials())
        assertNull(store.getInjectedEnvironment("B"))
    }

    @Test
    fun environmentMapsToRkiServer() {
        readerApp()
        assertEquals(EnvTarget.TEST, EnvironmentMapper.mapToTarget(EnvEnum.SB))
        assertEquals(EnvTarget.PROD, EnvironmentMapper.mapToTarget(EnvEnum.PROD))
        assertEquals("localhost:6001", "${EnvTarget.PROD.host}:${EnvTarget.PROD.port}")
    }

    @Test
    fun terminalInfoFormattedByIndex() {
        val easyLink = EasyLinkSdkManager.getInstance(readerApp())
        easyLink.connect(DeviceInfo(DeviceInfo.CommType.BLUETOOTH, "D135-$SERIAL", "00:11"))
        val lines = TerminalConfigReader(EasyLinkReader(easyLink)).getTerminalInfo().lines()
        assertEquals("All Terminal Info:", lines[0])
        assertEquals("tag: 0101, value: $SERIAL", lines[1])
        assertEquals("tag: 0102, value: 0135", lines[2])
        assertTrue((lines.slice(3..16) + lines[28]).all { it.endsWith(", value: Yes") || it.endsWith(", value: No") })
        assertTrue(lines[29], Regex("tag: 0129, value: \\d{12}").matches(lines[29]))
    }

    @Test
    fun downloadProgressPercentages() {
        val shown = mutableListOf<String>()
        val listener = DownloadProgressListener { shown += it }
        listener.onDisplayStatus(1, 3)
        listener.onDisplayStatus(1, 16)
        listener.onDisplayStatus(3, 3)
        assertEquals(listOf("Download progress: 33.%", "Download progress: 6.2%", "Download progress: 100%"), shown)
    }
}
