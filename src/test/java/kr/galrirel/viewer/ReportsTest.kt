/*
 * Sends one report of each RcvReporter kind to the test server and checks the flat fields the
 * server received. Each report is expected to carry the API key and device ID next to its
 * reportType and its own fields. All values are compared as strings, in sending order.
 */
package kr.galrirel.viewer

import kotlinx.coroutines.runBlocking
import kr.galrirel.viewer.api.RcvReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportsTest {

    @Test
    fun eachReportReachesTheServerFlattened() {
        TestHost.prepare()
        val server = TestHost.connect()
        App.deviceID = TestHost.DEVICE
        App.apiKey = ""          // blank: taken from config.json

        runBlocking {
            // Only cmdResult's outcome is checked here; the other reports are checked through what
            // the server received.
            assertTrue(RcvReporter.cmdResult("EVT-1", "Y").isSuccess)
            RcvReporter.event("EVT-2", "CmdTask", "desc-2")
            RcvReporter.version("iv_1.1.0")
            // Tester mode is switched on before the ping, and the ping's payload carries testMode
            // as "true".
            App.isTesterMode = true
            RcvReporter.testPing(true)
        }

        // Each received JSON object becomes a map from name to string, so numbers and booleans are
        // compared in their string form.
        val sent = server.reports().map { r -> r.keySet().associateWith { r.get(it).asString } }
        val base = mapOf("apiKey" to TestHost.API_KEY, "deviceID" to TestHost.DEVICE)
        assertEquals(listOf(
            base + mapOf("reportType" to "1", "event" to "EVT-1", "result" to "Y"),
            base + mapOf("reportType" to "2", "event" to "EVT-2", "trigger" to "CmdTask", "desc" to "desc-2"),
            base + mapOf("reportType" to "4", "ver" to "iv_1.1.0"),
            base + mapOf("reportType" to "1024", "testMode" to "true"),
        ), sent)
    }
}
