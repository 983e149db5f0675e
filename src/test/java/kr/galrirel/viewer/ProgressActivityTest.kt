/*
 * Exercises ProgressActivity's six-bar countdown on Robolectric's virtual main-looper clock. bars
 * lists the six bar views, and filled() counts those with a white background. The tests check that
 * one more bar fills each second and that MainActivity opens one second after the fifth bar fills,
 * while the screen finishes. They also check that pausing stops the countdown until resume, and
 * that the settings button leaves for SettingActivity.
 */
package kr.galrirel.viewer

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Nothing in the app starts ProgressActivity: these tests start it as another program would. */
@RunWith(RobolectricTestRunner::class)
class ProgressActivityTest {
    private val bars = listOf(R.id.viewProgress1, R.id.viewProgress2, R.id.viewProgress3,
        R.id.viewProgress4, R.id.viewProgress5, R.id.viewProgress6)

    @Before
    fun setUp() = TestHost.prepare()

    @Test
    fun barsFillASecondApartThenMainOpens() {
        val progress = Robolectric.buildActivity(ProgressActivity::class.java).setup().get()
        fun filled() = bars.count { (progress.findViewById<View>(it).background as ColorDrawable).color == Color.WHITE }

        // One bar is already white as soon as the screen is set up.
        assertEquals(1, filled())
        for (n in 2..5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(n, filled())
        }
        // After four seconds, with five bars filled, nothing has been started yet.
        assertTrue(TestHost.startedBy(progress).isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(MainActivity::class.java.name, TestHost.startedBy(progress).single().component?.className)
        assertTrue(progress.isFinishing)
    }

    @Test
    fun leavingTheScreenStopsTheBarsUntilItIsShownAgain() {
        val controller = Robolectric.buildActivity(ProgressActivity::class.java).setup()
        // Pausing two seconds in stops the countdown. Four paused seconds would pass the
        // five-second launch point, yet nothing starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        controller.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(TestHost.startedBy(controller.get()).isEmpty())
        assertFalse(controller.get().isFinishing)

        controller.resume()
        // After resume, six seconds are enough for exactly one MainActivity start, whether the
        // countdown continues or begins again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(MainActivity::class.java.name, TestHost.startedBy(controller.get()).single().component?.className)
    }

    @Test
    fun settingsButtonOpensSettingsAndClosesTheScreen() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // past the single-click window
        val progress = Robolectric.buildActivity(ProgressActivity::class.java).setup().get()
        progress.findViewById<View>(R.id.viewSetting).performClick()
        assertEquals(SettingActivity::class.java.name, TestHost.startedBy(progress).single().component?.className)
        assertTrue(progress.isFinishing)
    }
}
