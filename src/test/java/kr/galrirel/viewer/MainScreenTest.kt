/*
 * Runs the app end to end from SplashActivity to MainActivity and checks the pager built from the
 * downloaded sample images. The test waits for Splash to finish and takes the MainActivity intent
 * it started. It then waits until the file task stops with three files in the resource folder, and
 * only then launches that intent. It checks the page count, the page indicator, the file names,
 * the two layouts and the saved info.json.
 */
package kr.galrirel.viewer

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun appReachesMainWithTheSampleImagesAsPages() {
        TestHost.prepare()
        TestHost.connect()

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestHost.waitFor { splash.isFinishing }
        // single fails unless exactly one intent started by Splash targets MainActivity.
        val main = TestHost.startedBy(splash).single { it.component?.className == MainActivity::class.java.name }
        TestHost.waitFor { !App.isFileTaskProcessing && (App.SPACE_RESOURCE_FOLDER.list()?.size ?: 0) == 3 }

        // MainActivity is built from Splash's own intent, so it is launched the way Splash
        // launched it.
        val activity = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)
        // The pager has one page for each of the three resource files, and the indicator starts at
        // page 1 of 3.
        assertEquals(3, pager.adapter?.itemCount)
        assertEquals("1", activity.findViewById<EditText>(R.id.etPage).text.toString())
        assertEquals("3", activity.findViewById<TextView>(R.id.tvTotalPage).text.toString())
        assertEquals(listOf("page1.png", "page2.png", "page3.png"), App.SPACE_RESOURCE_FOLDER.list()!!.sorted())
        assertEquals(2, App.layoutList.size)
        assertEquals(true, File(App.SPACE_DATA_FOLDER, "info.json").exists())
    }
}
