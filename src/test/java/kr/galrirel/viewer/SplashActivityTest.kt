/*
 * Checks where SplashActivity sends the app for each config state and which services it starts.
 * runSplash builds Splash and waits until it finishes. It returns the app's own activities that
 * Splash started and the names of all started services, in order. Without a config, or with a
 * blank Mgr ID, Splash opens SettingActivity. With a full config it fetches device info, writes
 * info.json and the layout config, starts both services and opens MainActivity. A rejected key
 * still lets Splash move on.
 */
package kr.galrirel.viewer

import android.content.Intent
import android.widget.TextView
import java.io.File
import kr.galrirel.viewer.services.ForegroundCheckService
import kr.galrirel.viewer.services.TimerService
import kr.galrirel.viewer.util.FileUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Runs Splash until it has moved on; gives the app screens it opened and the services it started. */
    private fun runSplash(): Pair<List<Intent>, List<String?>> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestHost.waitFor { splash.isFinishing }
        // Only intents whose class lies in the app's own package are counted.
        val screens = TestHost.startedBy(splash).filter { it.component!!.className.startsWith("kr.galrirel.viewer.") }
        // generateSequence stops at the first null, so this drains every recorded service start. A
        // later run in the same test therefore sees only its own starts.
        val services = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        return screens to services
    }

    @Test
    fun withoutConfigSplashOpensSettingsShowingTheVersion() {
        TestHost.prepare()
        val (screens, services) = runSplash()
        assertEquals(listOf(SettingActivity::class.java.name), screens.map { it.component?.className })
        // Without a config only ForegroundCheckService starts, and TimerService does not.
        assertEquals(listOf(ForegroundCheckService::class.java.name), services)

        val setting = Robolectric.buildActivity(SettingActivity::class.java, screens[0]).setup().get()
        assertEquals("iv_1.1.0", setting.findViewById<TextView>(R.id.tvVersion).text.toString())

        // A second run whose config has a blank Mgr ID also ends in SettingActivity.
        TestHost.prepare()
        TestHost.connect(withConfig = false)
        FileUtil.writeConfig(TestHost.DEVICE, TestHost.API_KEY, " ")
        assertEquals(SettingActivity::class.java.name, runSplash().first.single().component?.className)
    }

    @Test
    fun withConfigSplashAsksInfoStartsTheTasksAndOpensMain() {
        TestHost.prepare()
        TestHost.connect()
        val (screens, services) = runSplash()

        assertEquals(listOf(MainActivity::class.java.name), screens.map { it.component?.className })
        assertEquals(setOf(ForegroundCheckService::class.java.name, TimerService::class.java.name), services.toSet())
        // App.deviceTags holds the sample device's tags after the info request.
        assertEquals("lobby,floor1", App.deviceTags)
        assertTrue(File(App.SPACE_DATA_FOLDER, "info.json").readText().contains("sample-01"))
        assertTrue(File(App.SPACE_CONFIG_FOLDER, "layout_config.json").readText().contains("\"lane\":\"B\""))
        // The file task keeps running after Splash finishes, so the test waits for its finish line
        // in the app log.
        TestHost.waitFor { TestHost.appLog().contains("[APP] performFileTask finished") }
    }

    @Test
    fun failingInfoStillMovesOn() {
        TestHost.prepare()
        TestHost.connect(withConfig = false)
        // A wrong API key makes the info request fail. Splash logs the failure and opens settings,
        // yet still starts both services.
        FileUtil.writeConfig(TestHost.DEVICE, "not-the-key", TestHost.MGR)
        val (screens, services) = runSplash()

        assertTrue(TestHost.appLog().contains("[INFO] getDeviceInfo failed"))
        assertEquals(listOf(SettingActivity::class.java.name), screens.map { it.component?.className })
        assertEquals(setOf(ForegroundCheckService::class.java.name, TimerService::class.java.name), services.toSet())
    }
}
