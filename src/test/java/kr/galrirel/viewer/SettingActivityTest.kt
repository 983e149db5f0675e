/*
 * Tests SettingActivity's config form, layout preview and overflow menu under Robolectric, after
 * preparing the host and connecting the server. open() builds the activity and drains the main
 * looper. The helpers type, text, menu and clickDialog stand in for typing into a field, reading a
 * field, choosing a popup item and pressing an alert button. The tests follow what save, load,
 * remove, restart and quit write to files and to App state, and which activities and services
 * result.
 */
package kr.galrirel.viewer

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import java.io.File
import kr.galrirel.viewer.adapter.LayoutAdapter
import kr.galrirel.viewer.services.ForegroundCheckService
import kr.galrirel.viewer.services.TimerService
import kr.galrirel.viewer.util.AgentUtil
import kr.galrirel.viewer.util.FileUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The three lanes are listed as B, A, C, so the sorted cards and the reverse-drawn preview
     * boxes can each be told apart from file order.
     */
    private val layouts = """{"code":0,"layouts":[
        {"lane":"B","type":"life","left":1280,"top":0,"width":640,"height":720},
        {"lane":"A","type":"chan","left":0,"top":0,"width":1280,"height":720},
        {"lane":"C","type":"chan","left":0,"top":720,"width":1920,"height":360}]}"""

    @Before
    fun setUp() {
        TestHost.prepare()
        TestHost.connect()
    }

    private fun open(): SettingActivity {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun SettingActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun SettingActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Opens the overflow popup and calls its item listener directly. It then idles the main looper
     * so any work the handler posts also runs.
     */
    private fun SettingActivity.menu(itemId: Int) {
        findViewById<View>(R.id.ivMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Asserts that an alert is showing before pressing the button, so a missing confirm fails
     * right here.
     */
    private fun clickDialog(which: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun preview(activity: SettingActivity) = activity.findViewById<FrameLayout>(R.id.flScreenPreview)

    @Test
    fun saveWritesConfigAfterTheConfirmAndEmptyFieldsAreRefused() {
        val config = File(App.SPACE_CONFIG_FOLDER, "config.json")
        config.delete()
        val activity = open()
        // Each round fills all three fields and then blanks one with a space, so a whitespace-only
        // value is refused just like an empty one. The field's toast appears, the field takes
        // focus, and config.json is still absent.
        for ((empty, toast) in listOf(
            R.id.etDeviceID to "Device ID를 입력해주세요.",
            R.id.etAPIKey to "API Key를 입력해주세요.",
            R.id.etMgrId to "Mgr ID를 입력해주세요."
        )) {
            activity.type(R.id.etDeviceID, "dev-7")
            activity.type(R.id.etAPIKey, "key-7")
            activity.type(R.id.etMgrId, "mgr-7")
            activity.type(empty, " ")
            activity.findViewById<View>(R.id.ivSave).performClick()
            clickDialog(DialogInterface.BUTTON_POSITIVE)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertTrue(activity.findViewById<View>(empty).hasFocus())
            assertFalse(config.exists())
        }

        // The loop ends with Mgr ID blanked, so refilling it makes all three fields valid. The
        // confirmed save then writes them to config.json with the app's package name and copies
        // them into App.
        activity.type(R.id.etMgrId, "mgr-7")
        activity.findViewById<View>(R.id.ivSave).performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)

        val saved = JsonParser.parseString(config.readText()).asJsonObject
        assertEquals(listOf("dev-7", "key-7", "mgr-7", app.packageName),
            listOf("deviceID", "apiKey", "mgrID", "package").map { saved.get(it).asString })
        assertEquals(listOf("dev-7", "key-7", "mgr-7"), listOf(App.deviceID, App.apiKey, App.mgrID))
    }

    @Test
    fun previewAndCardsFollowTheLayoutsAndADragSwapsTwoCards() {
        FileUtil.writeLayoutConfigFile(layouts)
        AgentUtil.setLayoutData()
        val activity = open()

        val size = android.graphics.Point().also { activity.windowManager.defaultDisplay.getSize(it) }
        val real = android.graphics.Point().also { activity.windowManager.defaultDisplay.getRealSize(it) }
        // The height shown is the larger of the usable display height and the real display height.
        assertEquals("${size.x} x ${maxOf(size.y, real.y)}", activity.text(R.id.tvScreenSize))
        val boxes = preview(activity)
        // The preview is half the screen width, matching the half scale of the boxes. Lane C's
        // 1920x360 box at (0,720) becomes 960x180 at (0,360).
        assertEquals(size.x / 2, boxes.layoutParams.width)
        assertEquals(3, boxes.childCount)
        // Drawn in reverse list order: C, A, B; each at half scale in its lane's colour.
        val c = boxes.getChildAt(0) as TextView
        assertEquals("(C) chan", c.text.toString())
        assertEquals(Color.parseColor("#43A047"), (c.background as ColorDrawable).color)
        val lp = c.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(960, 180, 0, 360), listOf(lp.width, lp.height, lp.leftMargin, lp.topMargin))

        val rv = activity.findViewById<RecyclerView>(R.id.rvLayout)
        // Measuring and laying out the list by hand makes it bind rows, so view holders can be
        // found by adapter position.
        rv.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 2000, 400)
        val adapter = rv.adapter as LayoutAdapter
        assertEquals(listOf("A", "B", "C"), adapter.data.map { it.lane })
        // Position 1 of the sorted cards is lane B, whose card shows its 1280,0 origin and its
        // 640x720 size.
        val card = rv.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Position(1280, 0)", card.findViewById<TextView>(R.id.tvPosition).text.toString())
        assertEquals("Size(640x720)", card.findViewById<TextView>(R.id.tvSize).text.toString())

        assertEquals(1, rv.itemDecorationCount) // the ItemTouchHelper is attached
        // Calling the callback's onMove from position 0 to position 1 swaps A and B in the adapter
        // data without a real drag gesture.
        adapter.mItemTouchHelperCallback!!.onMove(rv, rv.findViewHolderForAdapterPosition(0)!!,
            rv.findViewHolderForAdapterPosition(1)!!)
        assertEquals(listOf("B", "A", "C"), adapter.data.map { it.lane })

        adapter.setData(arrayListOf(adapter.data[2])) // the rows it held go too
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(1, rv.childCount)
    }

    @Test
    fun loadConfigFetchesTheServerLayoutsOnlyForSavedFields() {
        TestHost.useDevice()
        val activity = open()
        // A field that differs from the saved value blocks the load and shows the save-first
        // toast.
        activity.type(R.id.etMgrId, "edited")
        activity.menu(R.id.itemLoadConfig)
        assertEquals("변경사항을 먼저 저장해주세요", ShadowToast.getTextOfLatestToast())

        // With the saved Mgr ID restored, the load fills App.layoutList with lanes A and B, writes
        // them to the layout file and redraws two preview boxes.
        activity.type(R.id.etMgrId, TestHost.MGR)
        App.SPACE_CONFIG_FOLDER.deleteRecursively() // the answer makes its folder
        activity.menu(R.id.itemLoadConfig)
        TestHost.waitFor { ShadowToast.getTextOfLatestToast() == "설정을 불러왔습니다" }
        assertEquals(listOf("A", "B"), App.layoutList.map { it.lane })
        assertTrue(AgentUtil.readLayoutConfigJsonFile().contains("\"lane\":\"B\""))
        assertEquals(2, preview(activity).childCount)

        // Setting the same wrong key in App and in the field passes the unsaved-change check. The
        // fetch then fails and shows the failure toast.
        App.apiKey = "wrong-key"
        activity.type(R.id.etAPIKey, "wrong-key")
        activity.menu(R.id.itemLoadConfig)
        TestHost.waitFor { ShadowToast.getTextOfLatestToast() == "설정을 불러오지 못했습니다" }
    }

    @Test
    fun removeConfigClearsLayoutsAndTheirFiles() {
        FileUtil.writeLayoutConfigFile(layouts)
        AgentUtil.setLayoutData()
        // alive.json is a data file that the remove action is expected to delete along with the
        // layout config.
        val alive = File(App.SPACE_DATA_FOLDER, "alive.json").apply { writeText("{}") }
        val activity = open()
        assertEquals(3, preview(activity).childCount)

        // Remove needs no confirm. Right after the menu item, the layouts, the layout file,
        // alive.json and the preview boxes are all gone.
        activity.menu(R.id.itemRemoveConfig)

        assertTrue(App.layoutList.isEmpty())
        assertFalse(File(App.SPACE_CONFIG_FOLDER, "layout_config.json").exists())
        assertFalse(alive.exists())
        assertEquals(0, preview(activity).childCount)
    }

    @Test
    fun restartWithChangesAsksThenStopsTheFileServiceAndRestartsInANewTask() {
        TestHost.useDevice()
        FileUtil.writeLayoutConfigFile(layouts)
        val activity = open()
        activity.menu(R.id.itemRestart)
        // With nothing to save, restart stops TimerService and starts SplashActivity with both
        // new-task and clear-task flags.
        assertNull(ShadowDialog.getLatestDialog()) // nothing to save: straight to the restart
        assertEquals(TimerService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        val restart = TestHost.startedBy(activity).last()
        assertEquals(SplashActivity::class.java.name, restart.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            restart.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))

        val again = open()
        // A blank Mgr ID makes the form differ from what is saved, so restart asks first.
        // Confirming runs the same validation, which refuses the blank field.
        again.type(R.id.etMgrId, " ")
        again.menu(R.id.itemRestart)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Mgr ID를 입력해주세요.", ShadowToast.getTextOfLatestToast())
        assertTrue(TestHost.startedBy(again).isEmpty()) // nothing saved: no restart
        assertNull(shadowOf(app).nextStoppedService)

        again.type(R.id.etMgrId, TestHost.MGR)
        again.type(R.id.etDeviceID, "changed")
        // With valid fields but a changed device ID, the restart dialog appears again.
        again.menu(R.id.itemRestart)
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(TimerService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(SplashActivity::class.java.name, TestHost.startedBy(again).last().component?.className)
        assertEquals(TestHost.DEVICE, App.deviceID) // cancel restarts without saving
    }

    @Test
    fun quitWithChangesTurnsTheMonitorOffStopsTheServicesAndEndsTheProcess() {
        TestHost.useDevice()
        val activity = open()
        // A blank API key makes quit ask first. Confirming fails validation, so exitStatusOf sees
        // no exit and the screen stays open.
        activity.type(R.id.etAPIKey, " ")
        activity.menu(R.id.itemQuit)
        assertNull(TestHost.exitStatusOf { clickDialog(DialogInterface.BUTTON_POSITIVE) }) // nothing saved: no exit
        assertEquals("API Key를 입력해주세요.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        activity.type(R.id.etAPIKey, TestHost.API_KEY)
        activity.type(R.id.etDeviceID, "changed")
        activity.menu(R.id.itemQuit)
        // The negative button quits without saving and ends the process with status 0. Before
        // that, it turns the monitor and foreground work off and stops TimerService, then
        // ForegroundCheckService.
        val exit = TestHost.exitStatusOf { clickDialog(DialogInterface.BUTTON_NEGATIVE) }

        assertEquals(0, exit)
        assertFalse(App.monitorEnabled)
        assertFalse(App.isForegroundWorking())
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.map { it.component?.className }.toList()
        assertEquals(listOf(TimerService::class.java.name, ForegroundCheckService::class.java.name), stopped)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun securityShortcutFillsDeviceIdAndApiKeyFromTheServer() {
        val activity = open()
        // Saving this device ID value leads to a security lookup that only logs an error, and both
        // fields keep what was typed.
        activity.type(R.id.etDeviceID, "010.999.999")
        activity.findViewById<View>(R.id.ivSave).performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        TestHost.waitFor { TestHost.appLog().contains("[SECURITY] error") }
        assertEquals("010.999.999", activity.text(R.id.etDeviceID))
        assertEquals("", activity.text(R.id.etAPIKey))

        // For this value the lookup succeeds. It replaces the typed ID with the server's device ID
        // and fills in the API key.
        activity.type(R.id.etDeviceID, "010.123.456")
        activity.findViewById<View>(R.id.ivSave).performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        TestHost.waitFor { activity.text(R.id.etAPIKey).isNotEmpty() }
        assertEquals(TestHost.DEVICE, activity.text(R.id.etDeviceID))
        assertEquals(TestHost.API_KEY, activity.text(R.id.etAPIKey))
    }

    @Test
    fun minimizeKeeperAndBackLeaveAsTheCodeSays() {
        val activity = open()
        // Minimize starts the home screen and leaves App.doOpenWhenStop false.
        activity.findViewById<View>(R.id.ivMinimize).performClick()
        val home = TestHost.startedBy(activity).last()
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(App.doOpenWhenStop)

        // With no keeper launcher activity installed, the button shows a toast. Once such an
        // activity is registered with the package manager, the same click starts it.
        activity.findViewById<View>(R.id.ivCallKeeper).performClick()
        assertEquals("키퍼 앱이 설치되지 않았습니다", ShadowToast.getTextOfLatestToast())
        val keeper = ComponentName("kr.galrirel.keeper", "kr.galrirel.keeper.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(keeper)
        shadowOf(app.packageManager).addIntentFilterForActivity(keeper,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        activity.findViewById<View>(R.id.ivCallKeeper).performClick()
        assertEquals(keeper, shadowOf(app).nextStartedActivity.component)

        // Back is refused until the device ID, API key and Mgr ID are set. After useDevice it
        // opens SplashActivity and finishes the screen.
        activity.findViewById<View>(R.id.ivBack).performClick()
        assertEquals("Device ID, API Key, Mgr ID를 먼저 설정해주세요.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        TestHost.useDevice()
        activity.findViewById<View>(R.id.ivBack).performClick()
        assertEquals(SplashActivity::class.java.name, TestHost.startedBy(activity).last().component?.className)
        assertTrue(activity.isFinishing)
    }
}
