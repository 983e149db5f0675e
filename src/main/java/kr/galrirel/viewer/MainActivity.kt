/*
 * Full-screen activity that shows either a status message or a single viewer fragment, chosen from
 * shared App state and the stored file list. updateScreenByState runs on create and on every
 * resume. While App.isFileTaskProcessing is set, it shows the downloading text and polls every 500
 * ms until the flag clears, then decides again. Once every listed file exists locally, it adds one
 * positioned container sized from the first layout in the layout config and puts the viewer
 * fragment in it, at most once per activity instance. Taps show an overlay for 30 seconds, and
 * pause or destroy cancel both timers and clear App.inMain.
 */
package kr.galrirel.viewer

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import kr.galrirel.viewer.api.response.ConfigResponse
import kr.galrirel.viewer.api.response.localFile
import kr.galrirel.viewer.data.LayoutData
import kr.galrirel.viewer.databinding.ActivityMainBinding
import kr.galrirel.viewer.fragment.ViewerFragment
import kr.galrirel.viewer.util.AgentUtil
import kr.galrirel.viewer.util.Custom.setSingleClickListener
import kr.galrirel.viewer.util.FileUtil
import kr.galrirel.viewer.util.KeeperBroadcastUtil
import kr.galrirel.viewer.util.LogUtil

class MainActivity : AppCompatActivity() {

    private val binding by lazy { ActivityMainBinding.inflate(layoutInflater) }
    private val gson = Gson()

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Self-reposting poll on the main looper; each run either reschedules itself 500 ms later or
     * hands off to updateScreenByState, so at most one chain should be pending at a time.
     */
    private val fileTaskWatcher = object : Runnable {
        override fun run() {
            // Ends the chain once the activity is going away, so no view updates reach a dead
            // screen.
            if (isFinishing || isDestroyed) return

            if (App.isFileTaskProcessing) {
                showMessageOnly(R.string.msg_downloading)
                mainHandler.postDelayed(this, 500)
                return
            }

            // 작업 끝났으니 화면 결정
            LogUtil.writeAppLog("[MAIN] file task finished -> update screen")
            updateScreenByState()
        }
    }

    private val overlayHandler = Handler(Looper.getMainLooper())
    /**
     * Returns the overlay to its collapsed state: menu button shown, top bar hidden and its
     * translationY reset to 0.
     */
    private val hideOverlayRunnable = Runnable {
        binding.clOverlay.visibility = View.INVISIBLE
        binding.tvMenu.visibility = View.VISIBLE
        binding.layoutTopBar.visibility = View.GONE
        binding.layoutTopBar.translationY = 0f
    }
    /**
     * Id of the container created at runtime; null until ensureViewerContainer first runs, then
     * reused.
     */
    private var viewerContainerId: Int? = null
    /**
     * Set once and never cleared, because updateScreenByState runs again on every resume and after
     * every finished watch.
     */
    private var viewerLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        supportActionBar?.hide()
        hideSystemUI()

        LogUtil.writeAppLog("[MAIN] onCreate MainActivity")

        // App.inMain is true from here and onResume until onPause or onDestroy sets it false.
        App.inMain = true

        // 1) 파일 작업 중이면 downloading만 보여주고 감시 시작
        // 2) 작업 끝났는데 files 없으면 no_file
        // 3) 작업 끝났고 files 있으면 뷰어 로드
        updateScreenByState()

        setupOverlayViews()
        setupOverlayActions()

        // Back always finishes this activity; no confirmation step.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })

        // Any tap on the root shows the overlay and restarts its 30 s hide timer.
        binding.rootLayout.setOnClickListener {
            showOverlayTemporarily()
        }
    }

    private fun setupOverlayViews() {
        binding.tvMgrID.text = App.mgrID
    }

    private fun setupOverlayActions() {
        binding.tvMenu.setSingleClickListener {
            showOverlayTemporarily()
            // Menu tap swaps the menu button for the top bar; the hide icon below swaps back
            // without touching the overlay timer.
            binding.tvMenu.visibility = View.GONE
            binding.layoutTopBar.visibility = View.VISIBLE
        }

        binding.ivHideLayoutTopBar.setSingleClickListener {
            binding.tvMenu.visibility = View.VISIBLE
            binding.layoutTopBar.visibility = View.GONE
        }

        binding.ivSetting.setSingleClickListener {
            showOverlayTemporarily()
            startActivity(Intent(this, SettingActivity::class.java))
        }

        binding.ivRestart.setSingleClickListener {
            showOverlayTemporarily()
            // Broadcast failures are only logged, so a restart tap cannot crash the activity.
            runCatching {
                KeeperBroadcastUtil.send(
                    this,
                    "Restart",
                    "User initiated restart"
                )
            }.onFailure {
                LogUtil.writeAppLog("[command] Restart deliver error: ${it.message}")
            }
        }
    }

    private fun showOverlayTemporarily() {
        binding.clOverlay.visibility = View.VISIBLE
        // Removing before reposting restarts the countdown: taps at 0 s and 20 s hide the overlay
        // at 50 s, not at 30 s.
        overlayHandler.removeCallbacks(hideOverlayRunnable)
        overlayHandler.postDelayed(hideOverlayRunnable, 30_000)
    }

    private fun startWatchingFileTask() {
        // onCreate and onResume both reach this during one file task, so clearing pending posts
        // first keeps two poll chains from running.
        mainHandler.removeCallbacks(fileTaskWatcher)
        mainHandler.post(fileTaskWatcher)
    }

    /**
     * Order matters: a running file task wins over everything, then an empty list, then missing
     * local files, and only then the viewer.
     */
    private fun updateScreenByState() {
        // 1) 작업중이면 downloading만
        if (App.isFileTaskProcessing) {
            LogUtil.writeAppLog("[MAIN] file task processing -> show downloading only")
            showMessageOnly(R.string.msg_downloading)
            startWatchingFileTask()
            return
        }

        // 2) 작업 끝 -> files 봐서 no_file vs 뷰어
        val media = FileUtil.readFile()?.files ?: emptyList()
        // A missing file or null files list counts as empty and shows no_file.
        if (media.isEmpty()) {
            LogUtil.writeAppLog("[MAIN] file task finished + files empty -> show no_file")
            showMessageOnly(R.string.msg_no_file)
            return
        }


        // This branch starts no watcher, so the screen is decided again only on the next resume.
        if (!isAllDisplayFilesReady(media.size)) {
            LogUtil.writeAppLog("[MAIN] file task finished + local files not ready -> show message")
            showMessageOnly(App.fileTaskMessageResId)
            return
        }

        // 3) 파일 있으면 뷰어 표시
        binding.tvDownloading.visibility = View.GONE
        loadViewerIfNeeded()
    }

    private fun showMessageOnly(messageResId: Int) {
        binding.tvDownloading.visibility = View.VISIBLE
        binding.tvDownloading.setText(messageResId)
    }

    /**
     * files.size 만큼 localFile 이 실제로 존재하는지 확인
     */
    private fun isAllDisplayFilesReady(expectedCount: Int): Boolean {
        // Zero or negative counts are never treated as ready.
        if (expectedCount <= 0) return false

        // Rereads the stored list instead of taking the caller's. Example: 3 entries with 2
        // present on disk gives current=2, not 3, so false.
        val files = FileUtil.readFile()?.files ?: emptyList()
        val current = files.count { it.localFile.exists() }

        LogUtil.writeAppLog("[MAIN] isAllDisplayFilesReady expected=$expectedCount local=$current")

        return current == expectedCount
    }

    private fun loadViewerIfNeeded() {
        if (viewerLoaded) return
        // Flag is set before adding, so a second call cannot commit another fragment even if the
        // first one fails partway.
        viewerLoaded = true
        addViewerFrame()
    }

    private fun addViewerFrame() {
        val json = AgentUtil.readLayoutConfigJsonFile()
        val parsed = gson.fromJson(json, ConfigResponse::class.java)
        // Safe calls cover a null parse result, a null layouts list and null entries; only the
        // first non-null layout is used.
        val layouts = parsed?.layouts?.filterNotNull()
        // With no config file, or no non-null layout in it, the viewer covers a 1920x1080 area at the origin.
        val targetLayout = layouts?.firstOrNull()
            ?: LayoutData("VIEWER", 0, 0, 1920, 1080)

        // Container must exist before the transaction so replace has a target id.
        val containerId = ensureViewerContainer(targetLayout)
        val fragment = ViewerFragment.newInstance(targetLayout)

        // replace rather than add, so the container never holds more than one fragment under this
        // tag.
        supportFragmentManager.beginTransaction()
            .replace(containerId, fragment, "viewer_fragment")
            .commit()

        LogUtil.writeAppLog("[MAIN] viewer fragment added")
    }

    private fun ensureViewerContainer(layout: LayoutData): Int {
        // Once created, the container keeps its first size and position; later layouts do not
        // resize it.
        viewerContainerId?.let { return it }

        val container = FrameLayout(this).apply {
            id = View.generateViewId()
            // Layout width and height become the size, and left/top become margins inside the
            // root.
            layoutParams = FrameLayout.LayoutParams(
                layout.width,
                layout.height,
            ).apply {
                leftMargin = layout.left
                topMargin = layout.top
            }
            setBackgroundColor(Color.TRANSPARENT)
        }

        binding.rootLayout.addView(container)
        viewerContainerId = container.id
        return container.id
    }

    override fun onResume() {
        super.onResume()
        supportActionBar?.hide()
        hideSystemUI()

        LogUtil.writeAppLog("[MAIN] onResume MainActivity")

        App.inMain = true

        // Re-evaluating on resume refreshes the message after returning from settings;
        // viewerLoaded keeps an existing viewer from reloading.
        updateScreenByState()
    }

    override fun onPause() {
        super.onPause()

        // Polling stops while paused; onResume restarts it through updateScreenByState if the task
        // is still running.
        mainHandler.removeCallbacks(fileTaskWatcher)

        App.inMain = false
        LogUtil.writeAppLog("[MAIN] onPause MainActivity")
        overlayHandler.removeCallbacks(hideOverlayRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()

        mainHandler.removeCallbacks(fileTaskWatcher)

        App.inMain = false
        LogUtil.writeAppLog("[MAIN] onDestroy MainActivity")
        overlayHandler.removeCallbacks(hideOverlayRunnable)
    }

    private fun hideSystemUI() {
        // Content draws behind the hidden system bars, which come back only briefly after a swipe.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).let { controller ->
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }
}
