/*
 * Runs the startup gate: it loads config values into App fields and then requests device info once
 * through AgentUtil. After that request's success or failure callback, it starts TimerService and
 * the background file task once and moves on. onCreate, onResume and both permission callbacks all
 * call tryStartInfo, so the volatile flags guard each step against repeat entry. If any config
 * value is missing, the code skips the request and goes straight to gotoNext. gotoNext opens
 * MainActivity only when the config values and layout data are present, and opens SettingActivity
 * otherwise.
 */
package kr.galrirel.viewer

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.normal.TedPermission
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kr.galrirel.viewer.databinding.ActivitySplashBinding
import kr.galrirel.viewer.services.ForegroundCheckService
import kr.galrirel.viewer.services.TimerService
import kr.galrirel.viewer.task.performFileTask
import kr.galrirel.viewer.util.AgentUtil
import kr.galrirel.viewer.util.FileUtil
import kr.galrirel.viewer.util.LogUtil

class SplashActivity : AppCompatActivity() {

    private val binding by lazy { ActivitySplashBinding.inflate(layoutInflater) }

    // 중복 실행 방지
    @Volatile private var infoStarted = false
    /**
     * Each flag is a one-shot guard: once set, the matching step is skipped for the rest of this
     * activity instance.
     */
    @Volatile private var initialTaskStarted = false
    @Volatile private var nextStarted = false
    @Volatile private var timerServiceStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)
        supportActionBar?.hide()

        binding.tvVersion.text = App.VERSION_NAME()
        LogUtil.writeAppLog("[SPLASH] onCreate SplashActivity")

        // config 로드
        readConfigIntoApp()

        // getDeviceInfo 실행 (콜백에서 다음 단계 준비)
        tryStartInfo()

        // ForegroundCheckService 시작
        val checkServiceIntent = Intent(this, ForegroundCheckService::class.java)
        // ForegroundCheckService is started on every onCreate, whatever the permission result or
        // config content.
        startForegroundService(checkServiceIntent)

        // 권한 체크
        TedPermission.create()
            .setPermissionListener(permissionListener)
            .setDeniedMessage(
                "If you reject permission,you can not use this service\n\n" +
                        "Please turn on permissions at [Setting] > [Permission]"
            )
            .setPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            .check()
    }

    /**
     * onResume also runs right after onCreate, so tryStartInfo is called at least twice during a
     * normal launch, and the guards absorb the repeats.
     */
    override fun onResume() {
        super.onResume()
        // 설정 변경 반영 후 재시도 (중복 방지 로직 안에서만 실행됨)
        readConfigIntoApp()
        tryStartInfo()
    }

    /** 권한 콜백 */
    private val permissionListener = object : PermissionListener {
        override fun onPermissionGranted() {
            LogUtil.writeAppLog("[SPLASH] permission granted")
            readConfigIntoApp()
            tryStartInfo()
        }

        // A denial takes the same path as a grant, so the storage permissions do not change the
        // flow.
        override fun onPermissionDenied(deniedPermissions: MutableList<String>) {
            LogUtil.writeAppLog("[SPLASH] permission denied: $deniedPermissions")
            readConfigIntoApp()
            tryStartInfo()
        }
    }

    /** 설정 읽고 App에 즉시 반영 (null-safe) */
    private fun readConfigIntoApp() {
        // When readConfig returns null, all three fields become empty strings, which tryStartInfo
        // and gotoNext both treat as missing.
        val cfg = FileUtil.readConfig()
        App.deviceID = cfg?.deviceID ?: ""
        App.apiKey = cfg?.apiKey ?: ""
        App.mgrID = cfg?.mgrID ?: ""
        // The debug log prints only the length of the API key, not the key itself.
        Log.d("[SPLASH]", "config read - deviceID='${App.deviceID}', apiKeyLen=${App.apiKey.length}, mgrID='${App.mgrID}'")
    }

    /** 값이 유효하면 단 한 번만 getDeviceInfo 실행 (콜백에서 초기 태스크 시작) */
    private fun tryStartInfo() {
        // After a request is launched, later calls return here until the failure callback clears
        // the flag.
        if (infoStarted) return

        // Values are trimmed first, so a deviceID of "  " counts as empty and skips the request.
        val id = App.deviceID.trim()
        val key = App.apiKey.trim()
        val mgr = App.mgrID.trim()

        if (id.isEmpty() || key.isEmpty() || mgr.isEmpty()) {
            LogUtil.writeAppLog("[INFO] skip getDeviceInfo: empty id/key/mgr")
            // With empty values, gotoNext later finds hasBasic false and opens SettingActivity.
            safeGotoNextOnce()
            return
        }

        infoStarted = true

        lifecycleScope.launch(Dispatchers.Main) {
            AgentUtil.getDeviceInfo(
                this,
                {
                    // 정보 수신 완료 후에만 초기 태스크 시작 (단 1회)
                    startInitialTasksIfPossible()
                },
                { e ->
                    LogUtil.writeAppLog("[INFO] getDeviceInfo failed: ${e.message}")
                    // 정보 실패 시 한 번만 다음 화면으로
                    infoStarted = false // 다른 경로에서 재시도 허용
                    // A failed request still leads to startInitialTasksIfPossible, which rechecks
                    // the config file itself and ends in safeGotoNextOnce on every path.
                    startInitialTasksIfPossible()
                }
            )
        }
    }

    private fun safeGotoNextOnce() {
        // This guard keeps gotoNext, which starts an activity and finishes this one, to a single
        // run per instance.
        if (nextStarted) return
        nextStarted = true
        gotoNext()
    }

    /** config.json 존재 + 값 유효 + 아직 시작 안했을 때만 1회 실행 */
    private fun startInitialTasksIfPossible() {
        if (initialTaskStarted) {
            LogUtil.writeAppLog("[SPLASH] skip initial tasks: already started")
            return
        }

        // The file check comes first so that a missing file skips the parse and goes straight to
        // the next screen.
        val configFile = File(App.SPACE_CONFIG_FOLDER, "config.json")
        if (!configFile.exists()) {
            LogUtil.writeAppLog("[SPLASH] config.json not found → skip initial tasks")
            safeGotoNextOnce()
            return
        }

        // config 재확인 (파일 없음/형식 오류 대비)
        val cfg = FileUtil.readConfig()
        // The App fields are overwritten with a fresh read, so gotoNext sees the same values that
        // were validated here.
        App.deviceID = cfg?.deviceID ?: ""
        App.apiKey = cfg?.apiKey ?: ""
        App.mgrID = cfg?.mgrID ?: ""

        val valid = App.deviceID.isNotBlank() && App.apiKey.isNotBlank() && App.mgrID.isNotBlank()
        if (!valid) {
            LogUtil.writeAppLog("[SPLASH] skip initial tasks: empty id/apiKey/mgrID")
            safeGotoNextOnce()
            return
        }

        // The flag is set before the three steps, so a repeat callback cannot start the service or
        // the file task twice.
        initialTaskStarted = true

        // 1) 타이머 서비스 시작
        startTimerService()

        // 2) 파일 작업 시작
        startFileTask()

        // 3) 다음 화면으로
        safeGotoNextOnce()
    }

    /** 타이머 서비스 1회만 시작 */
    private fun startTimerService() {
        if (timerServiceStarted) {
            LogUtil.writeAppLog("[SPLASH] skip TimerService: already started")
            return
        }
        // The flag is set before the start call, so a second call returns early even if this start
        // throws.
        timerServiceStarted = true
        LogUtil.writeAppLog("[SPLASH] start TimerService")
        startForegroundService(Intent(this, TimerService::class.java))
    }

    /** 파일 작업을 앱 스코프에서 시작 */
    private fun startFileTask() {
        LogUtil.writeAppLog("[APP] start performFileTask")
        // The task runs in App.appScope rather than lifecycleScope, because lifecycleScope is
        // cancelled when this activity is destroyed right after gotoNext.
        App.appScope.launch {
            try {
                performFileTask()
                LogUtil.writeAppLog("[APP] performFileTask finished")
            } catch (e: Exception) {
                // A failure is only logged and does not change which screen opens.
                LogUtil.writeAppLog("[APP] performFileTask failed: ${e.message}")
            }
        }
    }

    /** 다음 화면 이동 */
    private fun gotoNext() {
        // setLayoutData returns a count; a count of 0, or an empty App.layoutList, makes hasLayout
        // false.
        val layoutCount = AgentUtil.setLayoutData()
        val hasBasic = App.deviceID.isNotBlank() && App.apiKey.isNotBlank() && App.mgrID.isNotBlank()
        val hasLayout = App.layoutList.isNotEmpty() && layoutCount != 0

        // For example, valid config values with a layout count of 0 still open SettingActivity,
        // and only all values present plus a non-empty layout list open MainActivity.
        val intent = if (!hasBasic || !hasLayout) {
            Intent(this, SettingActivity::class.java)
        } else {
            Intent(this, MainActivity::class.java)
        }
        startActivity(intent)
        finish()
    }
}
