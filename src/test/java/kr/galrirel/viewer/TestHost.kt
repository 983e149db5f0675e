package kr.galrirel.viewer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.gun0912.tedpermission.provider.TedPermissionProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import kr.galrirel.viewer.util.FileUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import spacestub.SpaceStubServer

/** What the device does for the app before its first screen, and a clean space/ folder. */
object TestHost {
    const val DEVICE = "sample-01"
    const val API_KEY = "sample-key-0001"
    const val MGR = "MGR-01"

    /** The stand-in server, one per Robolectric sandbox, since RetrofitProvider keeps its first base URL. */
    val server: SpaceStubServer by lazy { SpaceStubServer(sampleData()) }

    fun sampleData(): File = Files.createTempDirectory("stand-in").toFile().also {
        File("stubs/sample-data").copyRecursively(it)
    }

    fun prepare() {
        // The host creates the manifest's providers; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(TedPermissionProvider::class.java)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        App.SPACE_FOLDER.deleteRecursively()
        App.ensureFolderStructure()
        App.deviceID = ""
        App.apiKey = ""
        App.mgrID = ""
        App.layoutList.clear()
        App.doOpenWhenStop = true
        App.monitorEnabled = true
        App.isTesterMode = false
        App.foregroundWorking = false
        App.inMain = false
        App.isDownloading = false
        App.fcmToken = null
        App.latelyKeeperCommandCallTime = 0
        App.latelyUpdateCommandCallTime = 0
    }

    /** Points the app at the stand-in (advanced.txt, read as App.onCreate reads it) with fresh sample data. */
    fun connect(withConfig: Boolean = true): SpaceStubServer {
        server.data = sampleData()
        File(App.SPACE_CONFIG_FOLDER, "advanced.txt").writeText(server.url)
        App.initBaseUriFromAdvanced()
        if (withConfig) FileUtil.writeConfig(DEVICE, API_KEY, MGR)
        return server
    }

    /** The sample device's values in App, as Splash reads them from config.json. */
    fun useDevice() {
        App.deviceID = DEVICE
        App.apiKey = API_KEY
        App.mgrID = MGR
    }

    /** Runs the main looper until cond holds, while the app's background work goes on. */
    fun waitFor(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** Every activity the given one has started, oldest first. */
    fun startedBy(activity: Activity): List<Intent> =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList().reversed()

    /** The app log's text, all days. */
    fun appLog(): String = App.SPACE_LOG_FOLDER.listFiles().orEmpty()
        .filter { it.name.startsWith("app_") }.joinToString("") { it.readText() }

    /** Runs block, in which the app ends its process, and gives the exit status instead of ending the JVM. */
    fun exitStatusOf(block: () -> Unit): Int? {
        var status: Int? = null
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(code: Int) {
                status = code
                throw SecurityException("exit $code")
            }
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkPermission(perm: java.security.Permission, context: Any?) {}
        })
        try {
            block()
        } catch (e: Throwable) {
            if (generateSequence(e) { it.cause }.none { it is SecurityException }) throw e
        } finally {
            System.setSecurityManager(previous)
        }
        return status
    }

    /** Changes the stand-in's sample device, e.g. its media list. */
    fun editDevice(change: (JsonObject) -> Unit) {
        val file = File(server.data, "devices.json")
        val devices = JsonParser.parseString(file.readText()).asJsonArray
        change(devices[0].asJsonObject)
        file.writeText(devices.toString())
    }

    /**
     * Holds the stand-in's one request thread with an unfinished request, so the app's calls wait
     * until the returned socket is closed.
     */
    fun holdServer(): Socket {
        val uri = URI(server.url)
        return Socket(uri.host, uri.port).apply {
            getOutputStream().write("POST /v1/rcv HTTP/1.1\r\nHost: x\r\nContent-Length: 99\r\n\r\n{".toByteArray())
            getOutputStream().flush()
        }
    }
}
