/*
 * Checks when ForegroundCheckService brings SplashActivity back and how AppOnCreateCallbacks keeps
 * App's foreground flag. check() creates the service, waits for a started activity or 300 ms,
 * destroys the service and takes what it started. The second test starts and stops SettingActivity
 * with doOpenWhenStop on and then off.
 */
package kr.galrirel.viewer

import android.content.Intent
import kr.galrirel.viewer.services.ForegroundCheckService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForegroundCheckTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestHost.prepare()

    /** Runs the service's first check (it checks at once, then every 60 s) and gives what it started. */
    private fun check(expectStart: Boolean): Intent? {
        val service = Robolectric.buildService(ForegroundCheckService::class.java).create()
        // A check that should start something waits for it; otherwise a fixed 300 ms gives a wrong
        // start time to show.
        if (expectStart) TestHost.waitFor { shadowOf(app).peekNextStartedActivity() != null } else Thread.sleep(300)
        service.destroy()
        // nextStartedActivity also removes the intent, so each check starts from an empty queue.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun bringsSplashBackOnlyWhenNoActivityIsStartedAndTheMonitorIsOn() {
        val splash = check(expectStart = true)!!
        assertEquals(SplashActivity::class.java.name, splash.component?.className)
        // Splash comes with NEW_TASK, CLEAR_TOP and SINGLE_TOP and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            splash.flags)

        App.monitorEnabled = false
        // With the monitor off nothing starts.
        assertNull(check(expectStart = false))

        App.monitorEnabled = true
        // A started SettingActivity sets the foreground flag, so the check starts nothing.
        Robolectric.buildActivity(SettingActivity::class.java).setup()
        assertNull(check(expectStart = false))
    }

    @Test
    fun lifecycleCallbacksKeepTheFlagAndReopenSplashWhenTheLastActivityStops() {
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup()
        assertTrue(App.isForegroundWorking())
        // Stopping the only started activity clears the flag and, with doOpenWhenStop still set,
        // starts Splash.
        setting.pause().stop()
        assertFalse(App.isForegroundWorking())
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        App.doOpenWhenStop = false
        // With doOpenWhenStop off, stopping the last activity clears the flag but starts nothing.
        Robolectric.buildActivity(SettingActivity::class.java).setup().pause().stop()
        assertFalse(App.isForegroundWorking())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
