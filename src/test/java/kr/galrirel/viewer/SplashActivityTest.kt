package kr.galrirel.viewer

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun withoutConfigSplashOpensSettingsShowingTheVersion() {
        TestHost.prepare()

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val screens = TestHost.startedBy(splash).filter { it.component!!.className.startsWith("kr.galrirel.viewer.") }
        assertEquals(listOf(SettingActivity::class.java.name), screens.map { it.component?.className })

        val setting = Robolectric.buildActivity(SettingActivity::class.java, screens[0]).setup().get()
        assertEquals("iv_1.1.0", setting.findViewById<TextView>(R.id.tvVersion).text.toString())
    }
}
