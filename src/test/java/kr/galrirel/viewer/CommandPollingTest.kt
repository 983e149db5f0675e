/*
 * Drives TimerService's /v1/cmd polling against the server from TestHost.connect. queue() writes
 * the device's pending commands into commands.json, pass() creates one service and waits for a
 * condition, and the tests read back the KEEPER_COMMAND broadcasts and the reports the server
 * received. The cases are Keeper, Reboot and Restart, Update, Log, ss_upload, an event alone, an
 * empty command and an empty HTTP answer. @After destroys every service pass() created.
 */
package kr.galrirel.viewer

import android.content.Intent
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kr.galrirel.viewer.api.response.CommandResponse
import kr.galrirel.viewer.services.TimerService
import kr.galrirel.viewer.util.LogUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import spacestub.SpaceStubServer

@RunWith(RobolectricTestRunner::class)
class CommandPollingTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: SpaceStubServer
    private val services = mutableListOf<ServiceController<TimerService>>()

    @Before
    fun setUp() {
        TestHost.prepare()
        server = TestHost.connect()
        TestHost.useDevice()
    }

    @After
    fun tearDown() = services.forEach { it.destroy() }

    /**
     * The file maps TestHost.DEVICE to a JSON array; commands are joined with commas, so queue()
     * with no arguments gives an empty list.
     */
    private fun queue(vararg commands: String) =
        File(server.data, "commands.json").writeText("""{"${TestHost.DEVICE}":[${commands.joinToString()}]}""")

    /**
     * One TimerService pass over /v1/cmd: the service polls at once when created, unless an earlier
     * pass still holds the shared running flag, so it waits for that pass to end first.
     */
    private fun pass(until: () -> Boolean): ServiceController<TimerService> {
        TestHost.waitFor { !TimerService.is30SecondsTaskRunning }
        val service = Robolectric.buildService(TimerService::class.java).create().also { services += it }
        TestHost.waitFor(cond = until)
        return service
    }

    /**
     * Filtering by action leaves out any other broadcast the app sends.
     */
    private fun keeperBroadcasts(): List<Intent> =
        shadowOf(app).broadcastIntents.filter { it.action == "KEEPER_COMMAND" }

    /**
     * A report without reportType gives null through ?., which never equals type, so it is
     * skipped.
     */
    private fun reports(type: Int): List<JsonObject> = server.reports().filter { it.get("reportType")?.asInt == type }

    /**
     * Looks only at reportType 1 reports and matches event and result as strings.
     */
    private fun hasResult(event: String, result: String) =
        reports(1).any { it.get("event").asString == event && it.get("result").asString == result }

    @Test
    fun keeperIsForwardedOncePer30sWithItsReports() {
        queue("""{"command":"Keeper","event":"EVT-K1"}""", """{"command":"Keeper","event":"EVT-K2"}""")
        // The pass ends once EVT-K1 is reported as Y and two reportType 2 reports exist;
        // destroying the service lets the next pass create a fresh one.
        pass { hasResult("EVT-K1", "Y") && reports(2).size == 2 }.destroy()
        // Two queued Keeper commands give exactly one broadcast.
        val sent = keeperBroadcasts().single()
        assertEquals("kr.galrirel.keeper", sent.`package`)
        assertEquals("Keeper", sent.getStringExtra("command"))
        assertEquals(listOf("Forward Update to Keeper start", "Forwarded to Keeper").sorted(),
            reports(2).map { it.get("desc").asString }.sorted())

        // The second pass consumes EVT-K2; the 300 ms sleep gives a late broadcast time to appear,
        // and the count must still be one.
        pass { !File(server.data, "commands.json").readText().contains("EVT-K2") }
        Thread.sleep(300)
        assertEquals(1, keeperBroadcasts().size)
    }

    @Test
    fun rebootAndRestartReachTheCommandReceiverOncePer60s() {
        queue("""{"command":"Reboot","event":"EVT-R"}""")
        // This service is kept alive because its commandTask is invoked directly below.
        val service = pass { keeperBroadcasts().isNotEmpty() }
        val reboot = keeperBroadcasts().single()
        // Reboot goes to an explicit component in the keeper package, not just to the package.
        assertEquals("kr.galrirel.keeper.receiver.CommandReceiver", reboot.component?.className)
        assertEquals("Reboot", reboot.getStringExtra("command"))
        // response carries the whole command answer as JSON, with the event under device.
        assertEquals("EVT-R", JsonParser.parseString(reboot.getStringExtra("response")).asJsonObject
            .getAsJsonObject("device").get("event").asString)

        // The pass hands each command to commandTask; within 60 s the same command goes nowhere.
        val commandTask = TimerService::class.java.getDeclaredMethod("commandTask", CommandResponse::class.java)
            .apply { isAccessible = true }
        // A second Reboot within 60 s sends nothing.
        commandTask.invoke(service.get(), CommandResponse(device = CommandResponse.Device(command = "Reboot")))
        assertEquals(1, keeperBroadcasts().size)
        // Restart is a different command, so it goes out inside Reboot's window, and the service
        // stops itself after sending it.
        commandTask.invoke(service.get(), CommandResponse(device = CommandResponse.Device(command = "Restart")))
        assertEquals(listOf("Reboot", "Restart"), keeperBroadcasts().map { it.getStringExtra("command") })
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // A repeated Restart within 60 s is dropped as well, so the count stays at two.
        commandTask.invoke(service.get(), CommandResponse(device = CommandResponse.Device(command = "Restart")))
        assertEquals(2, keeperBroadcasts().size)
    }

    @Test
    fun updateHandsTheUrlToTheKeeperAndABadAnswerReportsTheFailure() {
        // The file under update/ is what the server offers; its URL and SHA-256 must reach the
        // keeper.
        val update = File(server.data, "update").apply { mkdirs() }.resolve("viewer-1.2.0.apk")
        update.writeText("new build")
        queue("""{"command":"Update","event":"EVT-U1"}""")
        pass { hasResult("EVT-U1", "Y") }.destroy()
        val sent = keeperBroadcasts().single()
        assertEquals("Update", sent.getStringExtra("command"))
        assertEquals(server.url + "update/viewer-1.2.0.apk", sent.getStringExtra("fileUri"))
        assertTrue(sent.getStringExtra("updateData")!!.contains(SpaceStubServer.sha256(update)))

        update.delete()
        // Resetting latelyUpdateCommandCallTime lets the second Update be handled at once.
        App.latelyUpdateCommandCallTime = 0
        queue("""{"command":"Update","event":"EVT-U2"}""")
        // With the apk gone the update call fails: the event is reported as N and an UpdateError
        // report follows.
        pass { hasResult("EVT-U2", "N") && server.reports().any { it.get("event")?.asString == "UpdateError" } }
        val error = server.reports().first { it.get("event")?.asString == "UpdateError" }
        assertEquals("E03_CallUpdateApiError", error.get("desc").asString)
        // The failed update sends nothing more to the keeper.
        assertEquals(1, keeperBroadcasts().size)
    }

    @Test
    fun logZipsThreeDaysUploadsWhatTheServerLacksAndRemovesOldZips() {
        val day = SimpleDateFormat("yyyy.MM.dd", Locale.KOREA)
        // date(n) formats the day n × 86,400,000 ms before now in the log names' yyyy.MM.dd form;
        // date(1) is yesterday.
        fun date(daysAgo: Int) = day.format(Date(System.currentTimeMillis() - daysAgo * 86_400_000L))
        // Writing through LogUtil creates today's app log, so each day 0 to 2 has a text log.
        LogUtil.writeAppLog("today's line")
        File(App.SPACE_LOG_FOLDER, "app_${date(1)}.txt").writeText("yesterday")
        File(App.SPACE_LOG_FOLDER, "app_${date(2)}.txt").writeText("two days ago")
        // The pass must remove this 20-day-old zip before the test's condition is met.
        val old = File(App.SPACE_LOG_FOLDER, "log_${date(20)}.zip").apply { writeText("old zip") }
        // The zip of two days ago exists and the server holds it as it is; it holds another yesterday's.
        val kept = File(App.SPACE_LOG_FOLDER, "log_${date(2)}.zip").apply { writeText("zip of two days ago") }
        val held = File(server.data, "uploads/mgr/${TestHost.DEVICE}/log").apply { mkdirs() }
        File(held, "log_${date(1)}.zip").writeText("other content")
        // The server's copy matches the local zip and gets a fixed modification time, which later
        // shows whether it was rewritten.
        kept.copyTo(File(held, kept.name)).setLastModified(1_000_000_000_000L)

        queue("""{"command":"Log","event":"EVT-L"}""")
        // The old zip vanishing and the EVT-L reportType 2 report together mark the end of the log
        // task.
        pass { !old.exists() && reports(2).any { it.get("event").asString == "EVT-L" } }
        assertTrue(hasResult("EVT-L", "Y"))

        for (d in 0..2) {
            val local = File(App.SPACE_LOG_FOLDER, "log_${date(d)}.zip")
            // Each of the three days ends up on the server with the local bytes, so yesterday's
            // differing copy was replaced.
            assertEquals(SpaceStubServer.sha256(local), SpaceStubServer.sha256(File(held, local.name)))
        }
        assertEquals(1_000_000_000_000L, File(held, kept.name).lastModified()) // not sent again
        assertTrue(reports(2).any { it.get("event").asString == "EVT-L" && it.get("desc").asString == "UPLOAD COMPLETE" })
    }

    @Test
    fun anEmptyAnswerIsReportedAsAParseError() {
        // This handler overrides the server's own and answers 200 with -1, which sends no body.
        server.http.createContext("/v1/cmd/") { it.sendResponseHeaders(200, -1); it.close() }
        try {
            pass { server.reports().any { it.get("event")?.asString == "CmdParseError" } }
        } finally {
            // Removed in finally so the server answers normally again even if the wait fails.
            server.http.removeContext("/v1/cmd/")
        }
        // The empty answer is reported as CmdParseError and does not reach the generic task error
        // line.
        assertFalse(TestHost.appLog().contains("30s task error"))
    }

    @Test
    fun ssUploadAndALoneEventAreHandledAndNothingComesOfAnEmptyCommand() {
        // Three entries: an ss_upload flag, an event without a command, and an empty object.
        queue("""{"ss_upload":true}""", """{"event":"EVT-ONLY"}""", "{}")
        pass { keeperBroadcasts().isNotEmpty() }.destroy()
        // ss_upload is forwarded as command SS_UPLOAD with the flag as a boolean extra.
        assertEquals("SS_UPLOAD", keeperBroadcasts().single().getStringExtra("command"))
        assertTrue(keeperBroadcasts().single().getBooleanExtra("ss_upload", false))

        // A lone event is acknowledged with result Y and no broadcast.
        pass { hasResult("EVT-ONLY", "Y") }.destroy()

        val reportsBefore = server.reports().size
        // Waits until the server's list is empty, meaning the {} entry was taken.
        pass { File(server.data, "commands.json").readText().contains("[]") }
        Thread.sleep(300)
        assertEquals(1, keeperBroadcasts().size)
        // The empty command adds no report, no broadcast and no received log line.
        assertEquals(reportsBefore, server.reports().size)
        assertFalse(TestHost.appLog().contains("[CMD] received"))
    }
}
