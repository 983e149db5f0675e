/*
 * Checks App.onCreate and the base-address lookup against the server from TestHost.connect. The
 * first test clears the space folder except config, plants an old log and a saved token, then
 * checks folders, address, log cleanup, the start line and the version report. The second writes
 * advanced.txt and advanced.json in turn and checks which address wins.
 */
package kr.galrirel.viewer

import java.io.File
import kr.galrirel.viewer.fcm.FcmTokenProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartupTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun onCreateMakesFoldersReadsTheAddressCleansLogsAndReportsTheVersion() {
        TestHost.prepare()
        val server = TestHost.connect()
        // Everything but config is removed, so onCreate has to create the other five folders
        // checked below.
        App.SPACE_FOLDER.listFiles()!!.filter { it.name != "config" }.forEach { it.deleteRecursively() }
        // A log named for 2020.01.01 is far past the 14 days logs are kept, so onCreate's cleanup
        // should delete it.
        File(App.SPACE_LOG_FOLDER.apply { mkdirs() }, "app_2020.01.01.txt").writeText("old")
        FcmTokenProvider.save(app, "token-7")

        app.onCreate()

        assertTrue(listOf("config", "data", "log", "resource", "channel", "apk").all { File(App.SPACE_FOLDER, it).isDirectory })
        assertEquals(server.url, App.getBaseUriDynamic())
        assertEquals(server.url, JSONObject(File(App.SPACE_CONFIG_FOLDER, "advanced.json").readText()).getString("baseUri"))
        assertFalse(File(App.SPACE_LOG_FOLDER, "app_2020.01.01.txt").exists())
        assertTrue(TestHost.appLog().contains("[APP] start =================== iv_1.1.0"))
        // The version report arrives in the background, so the test polls the server until a
        // report carrying fcmToken shows up.
        TestHost.waitFor { server.reports().any { it.has("fcmToken") } }
        val version = server.reports().first { it.has("fcmToken") }
        assertEquals(listOf("token-7", "iv_1.1.0", "4"),
            listOf("fcmToken", "ver", "reportType").map { version.get(it).asString })
    }

    @Test
    fun baseAddressComesFromAdvancedTxtThenAdvancedJsonThenTheResource() {
        TestHost.prepare()
        val txt = File(App.SPACE_CONFIG_FOLDER, "advanced.txt")
        val json = File(App.SPACE_CONFIG_FOLDER, "advanced.json")
        json.writeText("""{"baseUri":"http://json.example/"}""")
        txt.writeText(" http://txt.example/ \n")
        App.initBaseUriFromAdvanced()
        // advanced.txt wins over advanced.json; its spaces and newline are trimmed and the value
        // is written back into advanced.json.
        assertEquals("http://txt.example/", App.getBaseUriDynamic())
        assertEquals("http://txt.example/", JSONObject(json.readText()).getString("baseUri"))

        txt.delete()
        json.writeText("""{"baseUri":"http://json.example/"}""")
        App.initBaseUriFromAdvanced()
        // Without advanced.txt the JSON value is used.
        assertEquals("http://json.example/", App.getBaseUriDynamic())

        json.delete()
        App.initBaseUriFromAdvanced()
        // With neither file the base_url string resource is used, and advanced.json is created.
        assertEquals(app.getString(R.string.base_url), App.getBaseUriDynamic())
        assertTrue(json.exists())
        // Reconnecting puts the test server's address back in place of the resource default.
        TestHost.connect()
    }
}
