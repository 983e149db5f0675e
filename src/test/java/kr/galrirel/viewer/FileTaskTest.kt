/*
 * Runs performFileTask and downloadFilesSequentially against the server's media list for the test
 * device. media() sets that list, local() names a file in the resource folder, and the tests check
 * which files remain, which were fetched and in what order, App's message and the processing flag.
 */
package kr.galrirel.viewer

import com.google.gson.JsonArray
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kr.galrirel.viewer.task.performFileTask
import kr.galrirel.viewer.util.downloadFilesSequentially
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import spacestub.SpaceStubServer

@RunWith(RobolectricTestRunner::class)
class FileTaskTest {
    private lateinit var server: SpaceStubServer

    @Before
    fun setUp() {
        TestHost.prepare()
        server = TestHost.connect()
        TestHost.useDevice()
    }

    /**
     * editDevice hands over the device's JSON, to which the media array is added.
     */
    private fun media(vararg names: String) = TestHost.editDevice { device ->
        device.add("media", JsonArray().apply { names.forEach { add(it) } })
    }

    private fun local(name: String) = File(App.SPACE_RESOURCE_FOLDER, name)

    @Test
    fun downloadsMissingAndResizedFilesSmallestFirstAndDeletesUnlisted() {
        media("page3.png", "page1.png", "page2.png")
        val served = File(server.data, "media")
        // A zero-filled file of the served length is kept, showing that only the size is compared,
        // not the content.
        local("page1.png").writeBytes(ByteArray(served.resolve("page1.png").length().toInt())) // same size: kept
        local("page2.png").writeText("old") // another size: downloaded again
        local("gone.png").writeText("no longer listed")

        runBlocking { performFileTask() }

        assertEquals(listOf("page1.png", "page2.png", "page3.png"), App.SPACE_RESOURCE_FOLDER.list()!!.sorted())
        // All-zero bytes prove page1 was not fetched again.
        assertTrue(local("page1.png").readBytes().all { it == 0.toByte() })
        assertTrue(served.resolve("page2.png").readBytes().contentEquals(local("page2.png").readBytes()))
        val attempts = Regex("""\[DOWNLOAD_ATTEMPT] .*name=(\S+),""").findAll(TestHost.appLog()).map { it.groupValues[1] }
        assertEquals(listOf("page2.png", "page3.png"), attempts.toList()) // 193 bytes before 242
        // After downloading, the message stays msg_downloading and the flag is cleared.
        assertEquals(R.string.msg_downloading, App.fileTaskMessageResId)
        assertFalse(App.isFileTaskProcessing)
    }

    @Test
    fun emptyListAndFailingListSetTheirMessages() {
        media()
        runBlocking { performFileTask() }
        assertEquals(R.string.msg_no_file, App.fileTaskMessageResId)

        // A wrong apiKey makes the list request fail.
        App.apiKey = "not-the-key"
        runBlocking { performFileTask() }
        assertEquals(R.string.msg_file_api_fail, App.fileTaskMessageResId)

        // With the list failing, a file already on disk is kept and the message is msg_downloading
        // again.
        local("kept.png").writeText("on disk")
        runBlocking { performFileTask() }
        assertEquals(R.string.msg_downloading, App.fileTaskMessageResId)
        assertTrue(local("kept.png").exists())
    }

    @Test
    fun aDownloadCutShortKeepsTheFileThatWasThere() {
        local("page1.png").writeText("the good old file")
        // A one-connection loopback socket announces 1000 bytes but sends only four, then closes.
        val cut = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread { cut.accept().use { it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\npart".toByteArray()) } }
        val url = "http://127.0.0.1:${cut.localPort}/media/page1.png"
        val result = runBlocking { downloadFilesSequentially(listOf(url to local("page1.png"))) {} }
        cut.close()
        // The cut download is reported by file name, the old content survives, and no other file
        // is left in the folder.
        assertEquals(listOf("page1.png"), result.failedFiles)
        assertEquals("the good old file", local("page1.png").readText())
        assertEquals(listOf("page1.png"), App.SPACE_RESOURCE_FOLDER.list()!!.toList())
    }

    @Test
    fun theProcessingFlagStaysOnWhileTheTaskRuns() {
        // holdServer keeps the server from answering until closed, so the task stays in progress.
        val hold = TestHost.holdServer()
        val job = App.appScope.launch { performFileTask() }
        TestHost.waitFor { App.isFileTaskProcessing }
        // The extra 300 ms shows the flag stays on rather than flickering.
        Thread.sleep(300)
        assertTrue(App.isFileTaskProcessing)
        hold.close()
        runBlocking { job.join() }
        assertFalse(App.isFileTaskProcessing)
        // Once released, the task leaves three files in the resource folder.
        assertEquals(3, App.SPACE_RESOURCE_FOLDER.list()!!.size)
    }
}
