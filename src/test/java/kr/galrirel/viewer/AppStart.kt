/*
 * Drives the app under Robolectric in real time. It opens the launcher activity and then, every
 * 100 ms, idles the main looper, follows the services and app activities the code started, and
 * prints screen text, toasts, dialogs and broadcasts only when they change. current holds the one
 * activity on screen; open() replaces it and close() drops it once it finishes. Run length and
 * whether the server gets a config come from system properties.
 */
package kr.galrirel.viewer

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.textfield.TextInputLayout
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The app's start (README), not a test: runs the app as its host does, from the launcher activity
 * and App, against the stand-in server on this machine, and prints what a person would see.
 *   mvn -B test -Dtest=AppStart [-Dstart.noConfig=true] [-Dstart.seconds=45]
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app = RuntimeEnvironment.getApplication()
    private var current: ActivityController<out Activity>? = null
    private var lastScreen = ""
    private var toasts = 0
    private var broadcasts = 0
    private var dialog: Dialog? = null

    @Test
    fun run() {
        // start.seconds defaults to 45; a value that is not a number throws here.
        val seconds = System.getProperty("start.seconds", "45").toLong()
        TestHost.prepare()
        // withConfig is true unless -Dstart.noConfig is given, whatever its value.
        val server = TestHost.connect(withConfig = System.getProperty("start.noConfig") == null)
        println("[stand-in] ${server.url} serving ${server.data}")
        open(Intent(app, SplashActivity::class.java).addCategory(Intent.CATEGORY_LAUNCHER))

        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // Each pass advances the looper by 100 ms of simulated time and then sleeps 100 ms of
            // wall time; the loop ends on wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // nextStartedService removes each intent it returns, so generateSequence drains the
            // queue and each service is built once.
            generateSequence { shadowOf(app).nextStartedService }.forEach { startService(it) }
            // Started activities are collected and opened in reverse, so the one started first is
            // opened last and ends up as current.
            generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed().forEach { open(it) }
            // A finishing activity is torn down instead of printed.
            current?.get()?.let { if (it.isFinishing) close() else printScreen(it) }
            printEvents()
            Thread.sleep(100)
        }
        println("[end] stopped after $seconds s")
    }

    private fun open(intent: Intent) {
        val cls = intent.component?.className
        // Only activities of the app's own package are built; other intents are just printed.
        if (cls == null || !cls.startsWith("kr.galrirel.viewer.")) {
            println("[activity] not followed: $intent")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(cls) as Class<out Activity>
        // The old activity is paused before the new one is set up and stopped after it, the order
        // Android uses when one activity covers another.
        current?.pause()
        val previous = current
        current = Robolectric.buildActivity(type, intent).setup()
        // A previous activity that is finishing is also destroyed; otherwise it stays stopped and
        // is no longer tracked.
        previous?.let { if (it.get().isFinishing) it.stop().destroy() else it.stop() }
        println("[activity] ${type.simpleName}")
    }

    private fun close() {
        println("[activity] ${current!!.get().javaClass.simpleName} finished")
        current!!.pause().stop().destroy()
        current = null
        // Clearing lastScreen makes the next activity's screen print even if its text matches.
        lastScreen = ""
    }

    private fun startService(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Service>
        println("[service] ${type.simpleName} started")
        Robolectric.buildService(type, intent).create().startCommand(0, 1)
    }

    private fun printScreen(activity: Activity) {
        val screen = texts(activity.window.decorView).joinToString(" | ")
        // Printing only on change keeps a still screen from repeating every pass.
        if (screen != lastScreen) println("[screen ${activity.javaClass.simpleName}] $screen")
        lastScreen = screen
    }

    private fun printEvents() {
        // Comparing the running toast count prints only the latest one, so two toasts within one
        // pass show as one line.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("[toast] ${ShadowToast.getTextOfLatestToast()}")
        }
        val latest = ShadowDialog.getLatestDialog()
        // Identity comparison prints each newly shown dialog once.
        if (latest != null && latest !== dialog && latest.isShowing) {
            dialog = latest
            println("[dialog] ${texts(latest.window!!.decorView).joinToString(" | ")}")
        }
        val sent = shadowOf(app).broadcastIntents
        // broadcasts counts those already printed, so drop skips them.
        sent.drop(broadcasts).forEach { b ->
            val to = b.component?.flattenToShortString() ?: b.`package` ?: "everyone"
            val extras = b.extras?.keySet()?.sorted()?.joinToString { "$it=${b.extras?.get(it)}" }
            println("[broadcast] ${b.action} to $to {$extras}")
        }
        broadcasts = sent.size
    }

    /**
     * Walks the view tree depth first, skipping hidden views. ViewPager2 and TextInputLayout come
     * before ViewGroup so they print as one summary instead of their children, and EditText comes
     * before TextView because it is one.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewPager2 -> listOf("[page ${view.currentItem + 1} of ${view.adapter?.itemCount ?: 0}]")
        view is TextInputLayout -> listOf("[${view.hint}: ${view.editText?.text}]")
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is EditText -> listOf("[${view.text}]")
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
