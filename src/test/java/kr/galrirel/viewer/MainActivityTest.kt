/*
 * Drives MainActivity under Robolectric after the host is prepared, connected, given a device and
 * given the two-lane LAYOUTS. Each test opens the activity with open() and reads its state through
 * two helpers. message() returns the downloading TextView's text only while that view is visible,
 * and viewer() looks up the ViewerFragment by its tag. The tests cover the downloading and
 * missing-file messages, the viewer's fallback size without a layout config, and the overlay's
 * settings, restart and auto-hide behaviour.
 */
package kr.galrirel.viewer

import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import java.time.Duration
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kr.galrirel.viewer.fragment.ViewerFragment
import kr.galrirel.viewer.task.performFileTask
import kr.galrirel.viewer.util.FileUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The sample device's two layouts, as /v1/info leaves them in layout_config.json. */
const val LAYOUTS = """{"code":0,"layouts":[{"lane":"A","type":"chan","left":0,"top":0,"width":1280,"height":720},
    {"lane":"B","type":"life","left":1280,"top":0,"width":640,"height":720}]}"""

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestHost.prepare()
        TestHost.connect()
        TestHost.useDevice()
        FileUtil.writeLayoutConfigFile(LAYOUTS)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // past the single-click window
    }

    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Returns null when the view is hidden, so assertNull here means no message is on screen.
     */
    private fun MainActivity.message() = findViewById<TextView>(R.id.tvDownloading).let {
        if (it.visibility == View.VISIBLE) it.text.toString() else null
    }

    private fun MainActivity.viewer() = supportFragmentManager.findFragmentByTag("viewer_fragment") as ViewerFragment?

    @Test
    fun showsDownloadingWhileTheFileTaskRunsThenTheViewer() {
        // The activity must open while App.isFileTaskProcessing is still true, so the test holds
        // the server and waits for that flag first.
        val hold = TestHost.holdServer()
        val job = App.appScope.launch { performFileTask() }
        TestHost.waitFor { App.isFileTaskProcessing }
        val main = open()
        assertEquals(app.getString(R.string.msg_downloading), main.message())
        assertNull(main.viewer())

        // Closing the hold lets the task finish. After the join, 600 ms of main-looper time is
        // enough for the message to disappear and the viewer to be added.
        hold.close()
        runBlocking { job.join() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertNull(main.message())
        assertTrue(main.viewer()!!.isAdded)
    }

    @Test
    fun showsNoFileOrTheTaskMessageWhenFilesAreMissing() {
        val fileJson = File(App.SPACE_DATA_FOLDER, "file.json")
        // A file list with no entries leads to the no-file message.
        fileJson.writeText("""{"code":0,"files":[]}""")
        assertEquals(app.getString(R.string.msg_no_file), open().message())

        runBlocking { performFileTask() }
        // Deleting one downloaded resource leaves the files incomplete. The message in
        // App.fileTaskMessageResId is then shown in place of the viewer.
        App.SPACE_RESOURCE_FOLDER.listFiles()!!.first().delete()
        App.fileTaskMessageResId = R.string.msg_file_api_fail
        val main = open()
        assertEquals(app.getString(R.string.msg_file_api_fail), main.message())
        assertNull(main.viewer())
    }

    @Test
    fun withoutALayoutConfigTheViewerCoversTheDefaultArea() {
        runBlocking { performFileTask() }
        // Once layout_config.json is removed, the viewer's parent frame falls back to 1920 by
        // 1080.
        File(App.SPACE_CONFIG_FOLDER, "layout_config.json").delete()
        val main = open()
        shadowOf(Looper.getMainLooper()).idle()
        val frame = main.viewer()!!.requireView().parent as View
        assertEquals(listOf(1920, 1080), listOf(frame.layoutParams.width, frame.layoutParams.height))
    }

    @Test
    fun overlayShowsTheMgrIdOpensSettingsRestartsThroughTheKeeperAndHides() {
        val main = open()
        val overlay = main.findViewById<View>(R.id.clOverlay)
        assertEquals(TestHost.MGR, main.findViewById<TextView>(R.id.tvMgrID).text.toString())

        // Clicking the root layout shows the overlay that holds the settings and restart buttons.
        main.findViewById<View>(R.id.rootLayout).performClick()
        assertEquals(View.VISIBLE, overlay.visibility)
        main.findViewById<View>(R.id.ivSetting).performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        main.findViewById<View>(R.id.ivRestart).performClick()
        // Restart is sent as a broadcast to the keeper's CommandReceiver with command "Restart",
        // not as an activity start.
        val restart = shadowOf(app).broadcastIntents.last()
        assertEquals("kr.galrirel.keeper.receiver.CommandReceiver", restart.component?.className)
        assertEquals("Restart", restart.getStringExtra("command"))

        // The overlay is still visible after 29 s and hidden by 31 s, so it hides within that
        // window after the clicks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertEquals(View.VISIBLE, overlay.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.INVISIBLE, overlay.visibility)
    }
}
