/*
 * Plays a looping logo video and fills a six-segment progress bar one segment per second, then
 * opens MainActivity. onCreate builds the player, and onResume resets the bar and starts the fill
 * loop. onPause cancels the loop and onDestroy releases the player. The `finished` flag is shared
 * by setProgressView and goToMain, so once navigation starts, later bar updates and a second
 * navigation are ignored. The settings button leaves for SettingActivity instead and closes this
 * screen.
 */
package kr.galrirel.viewer

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kr.galrirel.viewer.databinding.ActivityProgressBinding
import kr.galrirel.viewer.util.Custom.setSingleClickListener
import kr.galrirel.viewer.util.LogUtil

class ProgressActivity : AppCompatActivity() {
    private val binding by lazy { ActivityProgressBinding.inflate(layoutInflater) }

    /**
     * The list order defines the step mapping: for step value n, the views at indexes below n turn
     * white and the rest turn gray.
     */
    private val progressViewList: ArrayList<View> by lazy {
        arrayListOf(
            binding.viewProgress1,
            binding.viewProgress2,
            binding.viewProgress3,
            binding.viewProgress4,
            binding.viewProgress5,
            binding.viewProgress6
        )
    }

    private var player: ExoPlayer? = null
    /**
     * Besides blocking a second navigation, this also stops setProgressView from repainting the
     * bar once navigation has begun.
     */
    private var finished = false  // 중복 이동 방지
    private var progressJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        supportActionBar?.hide()

        LogUtil.writeAppLog("[Progress] onCreate")

        // 로고 동영상 초기화
        initializePlayer()

        // 설정 버튼 클릭 리스너
        binding.viewSetting.setSingleClickListener {
            startActivity(Intent(this@ProgressActivity, SettingActivity::class.java))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()

        LogUtil.writeAppLog("[Progress] onResume")
        // This shared App flag is true only between onResume and onPause of this screen.
        App.isInProgress = true

        // 진행 바 초기화
        setProgressView(0)

        // 화면 버전 표시
        binding.tvVersion.text = App.VERSION_NAME()

        // 1초 간격 진행 바 시작
        startFakeProgressFlow()
    }

    override fun onPause() {
        super.onPause()
        App.isInProgress = false
        // Because the next onResume resets the bar to 0 and starts a fresh loop, a pause restarts
        // the full wait from the first segment.
        progressJob?.cancel()
        LogUtil.writeAppLog("[App] ProgressActivity paused")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view is detached before release so it never keeps a reference to a released player.
        binding.playerView.player = null
        player?.release()
        player = null
    }

    private fun initializePlayer() {
        player = ExoPlayer.Builder(this).build()
        binding.playerView.player = player

        // The result is an android.resource URI that addresses the raw logo video by its numeric
        // resource id under this package.
        val videoUri = Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(packageName)
            .appendPath(R.raw.logo.toString())
            .build()

        val mediaItem = MediaItem.fromUri(videoUri)
        player?.apply {
            setMediaItem(mediaItem)
            // The logo loops for as long as this screen exists.
            repeatMode = Player.REPEAT_MODE_ONE
            prepare()
            play()
        }
    }

    /**
     * 모든 프로그레스 바를 1초 간격으로 채운 뒤 MainActivity로 이동
     */
    private fun startFakeProgressFlow() {
        val intervalMs = 1_000L       // 1초 간격
        val totalSteps = progressViewList.size

        // Each onResume launches a new loop and onPause cancels it, so only one loop runs, and only
        // while the screen is shown.
        progressJob = lifecycleScope.launch {
            // With six views, steps 1 to 5 are each followed by a one-second delay, and step 6
            // navigates immediately, so the bar takes about five seconds.
            for (i in 1..totalSteps) {
                setProgressView(i)
                if (i < totalSteps) {
                    delay(intervalMs)   // 1초만 대기
                } else {
                    // 마지막 칸까지 채우고 바로 이동
                    goToMain()
                }
            }
        }
    }

    /**
     * 진행 단계에 따라 뷰 스타일 적용
     */
    fun setProgressView(value: Int) {
        if (finished) return
        // Out-of-range values are clamped, so 9 paints all six white and -1 paints all six gray.
        val safeValue = value.coerceIn(0, progressViewList.size)

        for (i in 0 until safeValue) {
            progressViewList[i].setBackgroundResource(R.color.white)
        }
        for (i in safeValue until progressViewList.size) {
            progressViewList[i].setBackgroundResource(R.color.gray)
        }
    }

    /**
     * MainActivity로 이동
     */
    fun goToMain() {
        if (finished) return
        // The flag is set before startActivity, so any later call from the loop or elsewhere
        // returns early.
        finished = true

        val intent = Intent(this, MainActivity::class.java).apply {
            // If MainActivity is already in the task, CLEAR_TOP removes the activities above it
            // and SINGLE_TOP hands this intent to that existing instance rather than creating a
            // new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(intent)
        finish()
    }
}
