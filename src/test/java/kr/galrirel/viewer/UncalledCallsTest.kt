/*
 * Tests app calls that nothing invokes yet, against the local SpaceStubServer and the space
 * folder. Each test starts from a cleared folder with advanced.txt and config.json written and the
 * sample device's ID, key and manager in App. The hash, fetch and upload checks compare against
 * what the server computes from its sample data, so each assertion is about a value that crossed
 * the HTTP boundary or was read back from disk.
 */
package kr.galrirel.viewer

import java.io.File
import kotlinx.coroutines.runBlocking
import kr.galrirel.viewer.api.CallApi
import kr.galrirel.viewer.api.uploadFilesBody
import kr.galrirel.viewer.util.AgentUtil
import kr.galrirel.viewer.util.CheckHash
import kr.galrirel.viewer.util.FileUtil
import kr.galrirel.viewer.util.ZipUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import spacestub.SpaceStubServer

/** Calls that nothing in the app makes yet, which must still work when called. */
@RunWith(RobolectricTestRunner::class)
class UncalledCallsTest {
    private lateinit var server: SpaceStubServer
    /**
     * Expected SHA-256 of a file holding the text "abc"; the hash helpers, the upload answer and
     * the upload check must all give it.
     */
    private val abcHash = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"

    @Before
    fun setUp() {
        // prepare must come first: it wipes the space folder that connect then writes advanced.txt
        // and config.json into.
        TestHost.prepare()
        server = TestHost.connect()
        TestHost.useDevice()
    }

    @Test
    fun zipIntegrityReturnsTheBrokenZip() {
        val log = File(App.SPACE_LOG_FOLDER, "app_x.txt").apply { writeText("line\n".repeat(200)) }
        val good = File(App.SPACE_LOG_FOLDER, "good.zip")
        runBlocking { ZipUtil().zipFiles(listOf(log), good) }
        // Only the first 40 bytes of the good zip are kept, so this copy can't be read as a full
        // archive and should be the only one returned.
        val broken = File(App.SPACE_LOG_FOLDER, "broken.zip").apply { writeBytes(good.readBytes().copyOf(40)) }
        assertEquals(listOf(broken), ZipUtil().checkZipIntegrityByPath(listOf(good.path, broken.path)))
    }

    @Test
    fun bothHashesGiveTheFilesSha256() {
        val file = File(App.SPACE_DATA_FOLDER, "abc.txt").apply { writeText("abc") }
        assertEquals(abcHash, CheckHash.calculateSHA256(file))
        assertEquals(abcHash, AgentUtil.calculateSHA256(file))
        // A file that doesn't exist gives an empty string instead of an exception.
        assertEquals("", CheckHash.calculateSHA256(File(App.SPACE_DATA_FOLDER, "missing")))
    }

    @Test
    fun rawFetchesReturnTheServersBody() {
        val cfg = runBlocking { AgentUtil.fetchCfgRaw() }.getOrThrow()
        val info = runBlocking { AgentUtil.fetchDeviceInfoRaw() }.getOrThrow()
        // The lane value can only come from the sample device's layouts, which the server's cfg
        // answer passes through unchanged.
        assertTrue(cfg.contains("\"device_id\":\"sample-01\"") && cfg.contains("\"lane\":\"B\""))
        assertTrue(info.contains("\"tags\":\"lobby,floor1\""))
    }

    @Test
    fun uploadCheckAndUploadBodyReachTheServer() {
        val file = File(App.SPACE_LOG_FOLDER, "log_up.zip").apply { writeText("abc") }
        val api = CallApi()
        // With no rootPath part the server stores the file under uploads/mgr/<deviceId>, which is
        // the path read back below.
        val sent = api.uploadFilesBody(TestHost.DEVICE, TestHost.API_KEY, listOf(file.path), "log")
        assertTrue(sent.getOrThrow().contains(abcHash))
        assertEquals("abc", File(server.data, "uploads/mgr/sample-01/log_up.zip").readText())
        assertTrue(api.uploadFilesBody(TestHost.DEVICE, TestHost.API_KEY, listOf("/no/such.zip"), "log").isFailure)

        var answer = ""
        // The answer comes through a callback from background work, so waitFor keeps the main
        // looper running until it is set.
        api.upCheckFiles(listOf(file.path)) { answer = it }
        TestHost.waitFor { answer.isNotEmpty() }
        assertTrue(answer.contains("\"log_up.zip\":\"$abcHash\""))
        val logs = App.SPACE_LOG_FOLDER.listFiles()!!.filter { it.name.endsWith(".txt") }.joinToString("") { it.readText() }
        // Both calls must be logged, and the API key must never appear in the logs.
        assertTrue(logs.contains("[Y][upload]") && logs.contains("[Y][upCheck]") && !logs.contains(TestHost.API_KEY))
    }

    @Test
    fun aliveJsonKeepsEachLanesTime() {
        FileUtil.writeAliveJson("A")
        FileUtil.writeAliveJson("B")
        // The second write keeps the first lane's entry, so both lanes end up in the map.
        assertEquals(setOf("A", "B"), FileUtil.readAliveData().lanes.keys)
    }

    @Test
    fun loadingBroadcastCarriesItsFlag() {
        AgentUtil.sendBroadCast(3)
        val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()
        assertEquals(App.PROGRESS_BROADCAST_ACTION, sent.action)
        assertEquals(3, sent.getIntExtra("flag", 0))
    }
}
