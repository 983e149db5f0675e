/*
 * Runs the settings screen, where the Device ID, API Key and Mgr ID are edited and saved, and
 * where the registered layouts are shown at half scale and listed by lane. onCreate wires the
 * toolbar buttons and fills the fields from App through loadInit. onResume measures the screen and
 * rebuilds the preview from App.layoutList. Saving validates the trimmed input, writes it to App
 * and through FileUtil, then deletes layout_config.json and clears App.layoutList. The overflow
 * menu loads layouts from the server, clears them, or restarts or quits the app, offering to save
 * first when checkNeedSave reports a change.
 */
package kr.galrirel.viewer

import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager

import java.io.File

import kotlin.system.exitProcess

import kr.galrirel.viewer.adapter.ItemTouchHelperCallback
import kr.galrirel.viewer.adapter.LayoutAdapter
import kr.galrirel.viewer.data.LayoutData
import kr.galrirel.viewer.databinding.ActivitySettingBinding
import kr.galrirel.viewer.util.AgentUtil
import kr.galrirel.viewer.util.FileUtil
import kr.galrirel.viewer.util.LaneColor
import kr.galrirel.viewer.util.LogUtil
import kr.galrirel.viewer.util.RestartUtil

class SettingActivity : AppCompatActivity() {

    /**
     * Inflated on first access, which is setContentView in onCreate, so every later use of binding
     * works on the views shown on screen.
     */
    private val binding : ActivitySettingBinding by lazy {
        ActivitySettingBinding.inflate(layoutInflater)
    }

    private val layoutAdapter : LayoutAdapter by lazy {
        LayoutAdapter()
    }

    var deviceID = ""
    var apiKey = ""
    var mgrID = ""

    /**
     * Full screen size in pixels, navigation bar included, set by getScreenSize on each resume.
     */
    private var screenWidth = 0
    private var screenHeight = 0

    /**
     * The callback wraps the adapter, and the helper built on it is attached to rvLayout in
     * onCreate.
     */
    private val itemTouchHelperCallback: ItemTouchHelperCallback by lazy {
        ItemTouchHelperCallback(layoutAdapter)
    }

    private val itemTouchHelper: ItemTouchHelper by lazy {
        ItemTouchHelper(itemTouchHelperCallback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        supportActionBar?.hide()

        setTooltip()
        itemTouchHelper.attachToRecyclerView(binding.rvLayout)
        // The adapter holds the same callback instance the helper uses, so both act on one object.
        layoutAdapter.mItemTouchHelperCallback = itemTouchHelperCallback
        binding.tvVersion.text = App.VERSION_NAME()

        binding.ivMinimize.setOnClickListener {
            App.doOpenWhenStop = false

            moveToHomeScreen()
        }

        binding.ivCallKeeper.setOnClickListener {
            App.doOpenWhenStop = false

            AgentUtil.openKeeperApp()
        }

        binding.ivMore.setOnClickListener { view ->
            showPopupMenu(view)
        }

        binding.ivSave.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("변경사항을 저장하시겠습니까?")

            builder.setPositiveButton("저장") { _, _ ->
                save()
            }

            builder.setNegativeButton("취소") { _, _ ->

            }

            builder.show()
        }

        binding.ivBack.setOnClickListener {
            callBack()
        }

        // Runs after the listeners are set, so the fields start out showing the values held in
        // App.
        loadInit()
    }

    override fun onResume() {
        super.onResume()

        LogUtil.writeAppLog("[App] Setting")

        // Measured on every resume, so the preview is rebuilt from App.layoutList each time the
        // screen returns.
        getScreenSize()
    }

    /**
     * 리사이클러뷰 초기화
     */
    private fun setRv() {
        val rv = binding.rvLayout
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rv.layoutManager = layoutManager
        rv.adapter = layoutAdapter
    }

    /**
     * 스크린사이즈를 구하기
     */
    private fun getScreenSize() {

        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        val realSize = Point()
        display.getRealSize(realSize)

        val screenWidth = size.x
        val screenHeight = size.y

        // Any height the display reports beyond the usable area is treated as the navigation bar,
        // e.g. usable 1080x1920 and real 1080x2040 give 120, so the stored size is 1080 x 2040.
        val navigationBarHeight = if (realSize.y > size.y) realSize.y - size.y else 0

        this.screenWidth = screenWidth
        this.screenHeight = screenHeight + navigationBarHeight

        binding.tvScreenSize.text = "${this.screenWidth} x ${this.screenHeight}"

        setScreenPreview(screenWidth, screenHeight + navigationBarHeight)
    }

    /**
     * 스크린 프리뷰 설정하기
     *
     * @param width 너비
     * @param height 높이
     */
    private fun setScreenPreview(width: Int, height: Int) {
        // post defers the resize until the view has been laid out; the cast means flScreenPreview
        // must sit directly in a ConstraintLayout.
        binding.flScreenPreview.post {
            val layoutParams = binding.flScreenPreview.layoutParams as ConstraintLayout.LayoutParams
            // Half scale, matching the halving of each layout in drawScreenPreview, so 1080x2040
            // becomes a 540x1020 frame.
            layoutParams.width = width / 2
            layoutParams.height = height / 2
            binding.flScreenPreview.layoutParams = layoutParams

            drawScreenPreview()
        }

    }

    private fun laneRank(lane: String?): Int {
        // Only the first character counts, uppercased, so "b2" ranks 1; a null or empty lane gives
        // Int.MAX_VALUE and sorts last.
        val c = lane?.firstOrNull()?.uppercaseChar() ?: return Int.MAX_VALUE
        return c - 'A'   // "A"→0, "B"→1
    }

    /**
     * 등록된 레이어 그리기
     */
    private fun drawScreenPreview(layoutList : List<LayoutData> = App.layoutList) {
        // Both the preview and the adapter are emptied first, so repeated calls do not stack
        // duplicate entries.
        binding.flScreenPreview.removeAllViews()

        layoutAdapter.clearData()

        // 레이어 프리뷰 그리기
        layoutList.asReversed().forEach {
            // The list is walked backwards, and a FrameLayout draws later children on top, so for
            // [X, Y] Y is added first and X ends up drawn over it.
            val tvPreview = TextView(this)
            tvPreview.setBackgroundColor(LaneColor.of(this, it.lane))
            tvPreview.text = "(${it.lane}) ${it.type}"
            // Every value is halved with integer division, e.g. width 801 at left 200 becomes 400
            // wide at margin 100.
            val previewParam = FrameLayout.LayoutParams(it.width / 2, it.height / 2)
            previewParam.leftMargin = it.left / 2
            previewParam.topMargin = it.top / 2
            tvPreview.layoutParams = previewParam
            binding.flScreenPreview.addView(tvPreview)
        }

        // 리사이클러뷰는 레인 순으로 정렬
        val rvList = layoutList.sortedBy { laneRank(it.lane) }

        // sortedBy is stable, so layouts with the same lane keep their order from App.layoutList.
        layoutAdapter.setData(ArrayList(rvList))

        (binding.rvLayout.layoutManager as? LinearLayoutManager)?.apply {
            reverseLayout = false
            stackFromEnd  = false
        }

        // Sets the layout manager and adapter again on every redraw.
        setRv()
    }

    /**
     * 이미지버튼의 툴팁 설정
     */
    private fun setTooltip() {
        ViewCompat.setTooltipText(binding.ivMinimize, "앱 내리기")
        ViewCompat.setTooltipText(binding.ivCallKeeper, "Keeper 시작")
        ViewCompat.setTooltipText(binding.ivSave, "저장")
        ViewCompat.setTooltipText(binding.ivMore, "더보기")
        ViewCompat.setTooltipText(binding.ivBack, "뒤로가기")
    }

    /**
     * 저장할 내용이 있는지 확인
     */
    private fun checkNeedSave() : Boolean {
        // Raw field text is compared, not trimmed, so a trailing space alone counts as a change.
        val isIdChanged = binding.etDeviceID.text.toString() != App.deviceID
        val isKeyChanged = binding.etAPIKey.text.toString() != App.apiKey
        val isMgrIdChanged = binding.etMgrId.text.toString() != App.mgrID
        val layoutConfigJson = AgentUtil.readLayoutConfigJsonFile()
        // A blank layout config JSON also counts as something to save.
        val isLayoutsRemoved = layoutConfigJson.isBlank()

        return isIdChanged || isKeyChanged || isMgrIdChanged || isLayoutsRemoved
    }

    /**
     * 레이어 정보 삭제
     */
    private fun removeLayoutConfig() {
        // The in-memory list is cleared even when the file does not exist.
        App.layoutList.clear()
        val layoutConfigFile = File(App.SPACE_CONFIG_FOLDER, "layout_config.json")
        if (layoutConfigFile.exists()) {
            layoutConfigFile.delete()
            LogUtil.writeAppLog("[LAYOUT] layout_config.json deleted")
        } else {
            LogUtil.writeAppLog("[LAYOUT] layout_config.json not found")
        }
    }

    /**
     * 레이어 정보 저장
     */
    private fun saveLayoutConfig() {
        // Whatever AgentUtil reads as the layout config JSON is passed unchanged to FileUtil for
        // writing.
        val jsonString = AgentUtil.readLayoutConfigJsonFile()
        FileUtil.writeLayoutConfigFile(jsonString)
    }

    /**
     * 저장
     */
    private fun save() {
        // 입력값 검사
        if (!validateConfig())
            // When validation fails nothing is written; otherwise the values are saved first and
            // then layout_config.json is deleted and App.layoutList cleared, without redrawing the
            // preview.
            return

        // DeviceID, API Key 저장
        saveIdKey()

        // 레이어 정보 삭제
        removeLayoutConfig()
    }

    /**
     * 설정값 검사
     */
    private fun validateConfig(): Boolean {
        val newDeviceId = binding.etDeviceID.text.toString().trim()
        val newApiKey   = binding.etAPIKey.text.toString().trim()
        val newMgrId    = binding.etMgrId.text.toString().trim()

        // API Key 미입력 상태 + Device ID가 010.xxx.xxx 형태일 때 시큐리티 이스터에그 호출
        if (newApiKey.isBlank()) {
            // Only checked while the API Key is blank: "010.123.456" matches and yields code
            // "123456", while "010.12.345" does not match and falls through to the normal checks.
            val securityPattern = "^010\\.(\\d{3})\\.(\\d{3})$".toRegex()
            securityPattern.matchEntire(newDeviceId)?.let { m ->
                val code = m.groupValues[1] + m.groupValues[2]  // 6자리 코드
                callSecurityEasterEgg(code)
                // Returning false stops any save; the fields are filled later, asynchronously, by
                // the lookup callback.
                return false // 입력 단계에서는 종료
            }
        }

        // Device ID 검사
        if (newDeviceId.isBlank()) {
            // Checks run in the order Device ID, API Key, Mgr ID, so only the first empty field
            // gets a toast and focus.
            Toast.makeText(this, "Device ID를 입력해주세요.", Toast.LENGTH_SHORT).show()
            binding.etDeviceID.requestFocus()
            return false
        }

        // API Key 검사
        if (newApiKey.isBlank()) {
            Toast.makeText(this, "API Key를 입력해주세요.", Toast.LENGTH_SHORT).show()
            binding.etAPIKey.requestFocus()
            return false
        }

        // Mgr ID 검사
        if (newMgrId.isBlank()) {
            Toast.makeText(this, "Mgr ID를 입력해주세요.", Toast.LENGTH_SHORT).show()
            binding.etMgrId.requestFocus()
            return false
        }

        return true
    }

    /**
     * Device ID, API Key 저장하기
     */
    private fun saveIdKey() {
        // The trimmed values are stored, as validation checked them, and the fields show them.
        App.deviceID = binding.etDeviceID.text.toString().trim()
        App.apiKey = binding.etAPIKey.text.toString().trim()
        App.mgrID = binding.etMgrId.text.toString().trim()
        // App is updated before the file is written, so both hold the same trimmed values.
        FileUtil.writeConfig(App.deviceID, App.apiKey, App.mgrID)
        // Rewrites the fields with the stored trimmed values.
        loadInit()
        LogUtil.writeAppLog("[CONFIG] ${FileUtil.readConfig()}")
    }

    /**
     * 뒤로가기 버튼 기능
     */
    private fun callBack() {
        // 1) 현재 입력값 vs App.xxx(메모리) 체크
        val inputId  = binding.etDeviceID.text.toString().trim()
        val inputKey = binding.etAPIKey.text.toString().trim()
        val inputMgr = binding.etMgrId.text.toString().trim()
        // Either source being complete is enough; input values are neither validated nor saved
        // here, so Splash only sees what App already holds.
        val hasFullInMemory = (App.deviceID.isNotBlank() && App.apiKey.isNotBlank() && App.mgrID.isNotBlank())
        val hasFullInInput = (inputId.isNotBlank() && inputKey.isNotBlank() && inputMgr.isNotBlank())

        // device_id, api_key, mgr_id 가 모두 채워져 있으면 bypass
        if (hasFullInMemory || hasFullInInput) {
            LogUtil.writeAppLog("[SETTING] Back -> go Splash (id/key exist)")
            // finish removes this screen, so it is not left on the back stack under Splash.
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
            return
        }

        // With both sources incomplete the user stays on this screen.
        Toast.makeText(this, "Device ID, API Key, Mgr ID를 먼저 설정해주세요.", Toast.LENGTH_LONG).show()
        LogUtil.writeAppLog("[SETTING] Back blocked: no config")
    }

    /**
     * 팝업메뉴 생성
     *
     * @param view 팝업메뉴를 호출한 뷰
     */
    private fun showPopupMenu(view: View) {
        val popupMenu = PopupMenu(this, view)
        val inflater = popupMenu.menuInflater
        inflater.inflate(R.menu.popup_menu, popupMenu.menu)

        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {

                R.id.itemLoadConfig -> {
                    // Exact raw comparison, so any unsaved edit, even whitespace, blocks loading
                    // until it is saved.
                    if (App.deviceID == binding.etDeviceID.text.toString() &&
                        App.apiKey == binding.etAPIKey.text.toString() &&
                        App.mgrID == binding.etMgrId.text.toString()
                    ) {
                        // 롱폴링으로 받은 값들은 모두 지우기
                        AgentUtil.removeAliveData()

                        // API Config
                        AgentUtil.getCfg(lifecycleScope, { response ->
                            val list = response.layouts?.filterNotNull()?.sortedBy { it.lane } ?: emptyList()
                            // A null layout list becomes empty and null entries are dropped;
                            // sorting is by the whole lane string.
                            App.layoutList.apply {
                                clear()
                                addAll(list)
                            }

                            loadInit()

                            LogUtil.writeAppLog("[DELETE OLD LAYOUT FILE] ${AgentUtil.deleteOldLayoutFile()}")

                            // Order on success: reset the fields, delete the old layout file, save
                            // the layout config, then redraw the preview.
                            saveLayoutConfig()
                            drawScreenPreview()
                            Toast.makeText(this, "설정을 불러왔습니다", Toast.LENGTH_SHORT).show()
                        }, {
                            // On failure only a toast is shown; the alive data removed before the
                            // request stays removed.
                            Toast.makeText(this, "설정을 불러오지 못했습니다", Toast.LENGTH_SHORT).show()
                        })
                    } else {
                        Toast.makeText(this, "변경사항을 먼저 저장해주세요", Toast.LENGTH_SHORT).show()
                    }
                    true
                }

                R.id.itemRemoveConfig -> {
                    // removeLayoutConfig clears the list again, then deletes the file; the preview
                    // is redrawn empty.
                    App.layoutList.clear()
                    removeLayoutConfig()
                    drawScreenPreview()

                    // 롱폴링 파라미터 지우기
                    AgentUtil.removeAliveData()
                    true
                }

                R.id.itemRestart -> {
                    // The dialog appears only when the fields differ from App or the layout config
                    // reads blank.
                    if (checkNeedSave()) {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("변경사항을 저장하고 재시작하시겠습니까?")

                        // On invalid input validation shows its toast and the app stays here, unsaved.
                        builder.setPositiveButton("저장") { _, _ ->
                            if (!validateConfig()) return@setPositiveButton
                            // TimerService is stopped before saving and restarting.
                            stopFileService()
                            // save validates again, then deletes layout_config.json before the
                            // restart.
                            save()
                            RestartUtil.restartApp(this)
                        }

                        // Discards the edits and restarts with the values App already holds.
                        builder.setNegativeButton("취소") { _, _ ->
                            stopFileService()
                            RestartUtil.restartApp(this)
                        }

                        builder.show()
                    } else {
                        stopFileService()
                        RestartUtil.restartApp(this)
                    }
                    true
                }

                R.id.itemQuit -> {
                    if (checkNeedSave()) {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("변경사항을 저장하고 앱을 종료하시겠습니까?")

                        builder.setPositiveButton("저장") { _, _ ->
                            if (!validateConfig()) return@setPositiveButton
                            // Same order as restart: stop TimerService, save, then exit.
                            stopFileService()
                            save()
                            exitApp()
                        }

                        builder.setNegativeButton("취소") { _, _ ->
                            stopFileService()
                            // Discards the edits before exiting.
                            exitApp()
                        }

                        builder.show()
                    } else {
                        // This path does not call stopFileService; exitApp itself stops
                        // ForegroundCheckService.
                        exitApp()
                    }
                    true
                }

                else -> false
            }
        }

        popupMenu.show()
    }

    // 이스터 에그 호출
    private fun callSecurityEasterEgg(code: String) {
        // Asynchronous; on success the fields are filled only when code is 0 and both device_id
        // and api_key are non-blank. Mgr ID is left unchanged and nothing is saved, so the user
        // still has to press save.
        AgentUtil.getSecurity(
            scope = lifecycleScope,
            code = code,
            onSuccess = { rsp ->
                val dev = rsp.device
                if (rsp.code == 0 && dev != null && dev.device_id.isNotBlank() && dev.api_key.isNotBlank()) {
                    binding.etDeviceID.setText(dev.device_id)
                    binding.etAPIKey.setText(dev.api_key)

                    Toast.makeText(this, "디바이스 정보가 자동으로 입력되었습니다.", Toast.LENGTH_LONG).show()
                    // Only the length of the API key is logged, not its value.
                    LogUtil.writeAppLog("[SECURITY] success: device_id=${dev.device_id}, apiKeyLen=${dev.api_key.length}")
                } else if (rsp.code == 0 && (dev == null || dev.device_id.isBlank() || dev.api_key.isBlank())) {
                    // 코드 0이지만 필드가 비거나 null
                    LogUtil.writeAppLog("[SECURITY] no device info (empty device_id/api_key)")
                } else {
                    // 에러/실패 등
                    LogUtil.writeAppLog("[SECURITY] no device info (code=${rsp.code}, msg=${rsp.message})")
                }
            },
            onFailure = { e ->
                LogUtil.writeAppLog("[SECURITY] error: ${e.message}")
            }
        )
    }

    /**
     * device id, api key, mgr id 정보를 받아와 사용값으로 저장
     */
    private fun loadInit() {
        // Copies the stored values and overwrites whatever is currently typed in the fields.
        deviceID = App.deviceID
        apiKey = App.apiKey
        mgrID = App.mgrID

        binding.etDeviceID.setText(App.deviceID)
        binding.etAPIKey.setText(App.apiKey)
        binding.etMgrId.setText(App.mgrID)
    }

    /**
     * 앱을 백그라운드화 시키기
     */
    private fun moveToHomeScreen() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        // Brings up the home screen while this activity stays alive, not finished.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * 앱 종료하기
     */
    private fun exitApp() {
        // The flags are cleared before the service is stopped.
        App.monitorEnabled = false
        App.foregroundWorking = false
        stopService(Intent(this, kr.galrirel.viewer.services.ForegroundCheckService::class.java))

        finishAffinity()
        finishAndRemoveTask()
        // Ends the process after the activities and task have been finished and removed.
        exitProcess(0)
    }

    private fun stopFileService() {
        stopService(Intent(this, kr.galrirel.viewer.services.TimerService::class.java))
    }

}
