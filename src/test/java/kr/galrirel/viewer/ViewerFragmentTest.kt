/*
 * Runs the viewer inside MainActivity, with pages downloaded from the server, and a ViewerFragment
 * given a layout whose images are absent. The first test reorders the device's media list so that
 * file_id order differs from name order. It then tells pages apart by image width, checks arrow
 * wrap-around and the page-number field, and checks that zooming stops the pager from taking
 * drags. The second test adds the fragment directly and expects only the read-error text.
 */
package kr.galrirel.viewer

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.JsonArray
import io.getstream.photoview.PhotoView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kr.galrirel.viewer.data.LayoutData
import kr.galrirel.viewer.fragment.ViewerFragment
import kr.galrirel.viewer.task.performFileTask
import kr.galrirel.viewer.util.FileUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ViewerFragmentTest {

    @Before
    fun setUp() {
        TestHost.prepare()
        TestHost.connect()
        TestHost.useDevice()
        FileUtil.writeLayoutConfigFile(LAYOUTS)
    }

    @Test
    fun pagesFollowFileIdAndWrapAndThePageInputChecksItsNumber() {
        // file_id follows the device's media list: 1 page3 (128 px wide), 2 page1 (64), 3 page2 (96)
        TestHost.editDevice { it.add("media", JsonArray().apply { add("page3.png"); add("page1.png"); add("page2.png") }) }
        // The media must be on disk before the activity is built, or the pager would have no pages
        // to show.
        runBlocking { performFileTask() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling for a simulated second lets delayed posts from the activity's setup run before
        // anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val pager = main.findViewById<ViewPager2>(R.id.viewPager)
        val etPage = main.findViewById<EditText>(R.id.etPage)
        // The three sample images differ only in width, so the intrinsic width identifies which
        // page the pager is showing.
        fun pageWidth(): Int {
            shadowOf(Looper.getMainLooper()).idle()
            val holder = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!
            return (holder.itemView as PhotoView).drawable.intrinsicWidth
        }

        assertEquals("1", etPage.text.toString())
        assertEquals("3", main.findViewById<TextView>(R.id.tvTotalPage).text.toString())
        assertEquals(128, pageWidth())
        // From the first page, left wraps to the last index: 2, which is page2.png at 96 px.
        main.findViewById<View>(R.id.ivLeft).performClick()
        assertEquals(2, pager.currentItem)
        assertEquals(96, pageWidth())
        // From the last page, right wraps back to index 0.
        main.findViewById<View>(R.id.ivRight).performClick()
        assertEquals(0, pager.currentItem)

        // The field is 1-based: typing 2 selects pager index 1, which is page1.png at 64 px.
        etPage.setText("2")
        etPage.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(1, pager.currentItem)
        assertEquals(64, pageWidth())
        // With three pages, 0 and 4 fall outside 1..3 and "two" isn't a number; each must show the
        // toast, put back "2" and leave the page unchanged.
        for (bad in listOf("0", "4", "two")) {
            etPage.setText(bad)
            etPage.onEditorAction(EditorInfo.IME_ACTION_DONE)
            assertEquals("페이지를 찾을 수 없습니다.", ShadowToast.getTextOfLatestToast())
            assertEquals("2", etPage.text.toString())
            assertEquals(1, pager.currentItem)
        }

        val photo = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(1)!!.itemView as PhotoView
        photo.setScale(2f, false)
        assertFalse(pager.isUserInputEnabled) // zoomed in: drags pan the image, not the pages
    }

    @Test
    fun withoutImagesTheViewerShowsTheReadError() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A LayoutData for lane A at 0,0, sized 640 by 360, with no media downloaded for it.
        main.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, ViewerFragment.newInstance(LayoutData("A", 0, 0, 640, 360)))
            .commitNow()
        val root = main.supportFragmentManager.fragments.last().requireView() as android.view.ViewGroup
        // The fragment's root should hold nothing but the error TextView.
        assertEquals(1, root.childCount)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_file_read_error),
            (root.getChildAt(0) as TextView).text.toString())
    }
}
