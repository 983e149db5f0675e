/*
 * Runs as a foreground service that polls for server commands every 30 seconds and acts on each
 * one it receives. manageThirtySecondsTask calls performCmdTask with commandTask as its callback,
 * and commandTask dispatches on the trimmed command name. It forwards commands to the
 * kr.galrirel.keeper package by broadcast, runs an update check, or triggers a log upload. Results
 * are reported through RcvReporter or CallApi on one shared IO scope, and each command is
 * rate-limited by App timestamps or the lastExecAt map. onCreate must create the notification
 * channel before startForeground, and onDestroy cancels the scope, after which queued reports no
 * longer run.
 */
package kr.galrirel.viewer.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kr.galrirel.viewer.App
import kr.galrirel.viewer.api.CallApi
import kr.galrirel.viewer.api.RcvReporter
import kr.galrirel.viewer.api.response.CommandResponse
import kr.galrirel.viewer.api.response.UpdateCheckResponse
import kr.galrirel.viewer.task.performCmdTask
import kr.galrirel.viewer.util.LogUtil
import kr.galrirel.viewer.util.logUpdate

class TimerService : Service() {
    /**
     * The same id is used when creating the channel and when building the notification, so the
     * notification is posted to the channel created just before it.
     */
    private val channelId = "timer_service_channel"
    private val gson = Gson()

    // --- 환경변수 및 상태 변수 ---
    @Volatile private var initialized = false
    /**
     * Holds the outer loop coroutine so onDestroy can cancel it explicitly.
     */
    private var job: Job? = null
    /**
     * The SupervisorJob keeps one failing child, such as a report launch, from cancelling its
     * siblings or the polling loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cmdMutex = Mutex()
    companion object {
        // Command names are compared exactly and case-sensitively against the trimmed command text
        // in commandTask.
        const val KEEPER = "Keeper"


        const val UPDATE = "Update" // 업데이트 커맨드
        // Minimum gap between accepted KEEPER commands, 30 seconds.
        const val TEST_COOLDOWN_MS = 30_000L
        // 60 × 60 × 1000 = 3,600,000 ms, the minimum gap between accepted UPDATE commands.
        const val ONE_HOUR_MS = 60L * 60 * 1000
        const val RESTART = "Restart"
        const val REBOOT = "Reboot"
        const val SS_UPLOAD = "ss_upload"
        const val LOG = "Log"
        @Volatile var isAliveCmdTaskRunning = false
        // Kept in the companion object, so the flag is shared by every instance of the service; it
        // stops a new poll from starting while one is still running.
        @Volatile var is30SecondsTaskRunning = false
    }
    /**
     * Maps each cooldown key to the last time cooledDown accepted it; a missing key reads as 0, so
     * the first call for a key always passes.
     */
    private val lastExecAt = ConcurrentHashMap<String, Long>()
    /**
     * Returns true and stores now only when at least windowMs has passed; otherwise returns false
     * and leaves the stored time alone. Example with a 60_000 window and last = 10_000: at now =
     * 65_000 the gap is 55_000, so it returns false, and at 70_000 it returns true and stores
     * 70_000.
     */
    private fun cooledDown(key: String, windowMs: Long = 60_000L): Boolean {
        val now = System.currentTimeMillis()
        val last = lastExecAt[key] ?: 0L
        return if (now - last >= windowMs) {
            lastExecAt[key] = now
            true
        } else false
    }

    override fun onCreate() {
        super.onCreate()

        LogUtil.writeAppLog("[TimerService] onCreate TimerService")

        createNotificationChannel()
        val notification = createNotification()
        // The channel from the previous line must already exist, or startForeground has no valid
        // channel to post to.
        startForeground(1, notification)

        // --- 단일 scope로 모든 Task 관리 ---
        if (!initialized) {
            // Set before launching, so a later onCreate on the same instance does not start a
            // second polling loop.
            initialized = true

            // The poll runs as a child of the job coroutine, so cancelling job or scope also stops
            // it.
            job = scope.launch {
                launch { manageThirtySecondsTask() }
            }
        }
    }

    // =========================
    // 30초 Task
    // =========================
    private suspend fun manageThirtySecondsTask() {
        // The delay sits in finally, so the wait follows each attempt whether it succeeded, failed
        // or was skipped. The real period is therefore the task duration plus 30 seconds.
        while (true) {
            try {
                // Throws CancellationException once the scope is cancelled, which ends the loop.
                coroutineContext.ensureActive()
                if (!is30SecondsTaskRunning) {
                    is30SecondsTaskRunning = true
                    try {
                        // Each command that performCmdTask hands back is routed through
                        // commandTask.
                        performCmdTask({ cmd ->  commandTask(cmd)})
                    } catch (e: Exception) {
                        LogUtil.writeAppLog("[TimerService] 30s task error: ${e.message}")
                    } finally {
                        // Cleared in finally so that a thrown exception cannot block every later
                        // poll.
                        is30SecondsTaskRunning = false
                    }
                }
            } finally {
                delay(30_000)
            }
        }
    }

    //region CMD TASKS

    private fun commandTask(cmd: CommandResponse) {
        // A null or whitespace-only command becomes empty and is ignored.
        val c = cmd.device.command?.trim().orEmpty()
        if (c.isEmpty()) return
        when (c) {
            // ---------------- KEEPER: 뷰어 쿨다운 (KEEPER 한 건만 30초 1회) ----------------
            KEEPER -> {
                val now = System.currentTimeMillis()
                // The timestamp is stored on App rather than in lastExecAt, and it is written
                // before sending, so a failed send still uses up the 30-second window.
                if (now - App.latelyKeeperCommandCallTime < TEST_COOLDOWN_MS) {
                    LogUtil.writeAppLog("[command] KEEPER cooldown")
                    return
                }
                App.latelyKeeperCommandCallTime = now

                // 1) 시작 이벤트 먼저 남김
                scope.launch {
                    // Each report runs in its own coroutine on the IO dispatcher, so the start
                    // event and the later result reports have no guaranteed order.
                    RcvReporter.event(cmd.device.event ?: KEEPER, "CmdTask", "Forward Update to Keeper start")
                }

                try {
                    // 2) KEEPER_COMMAND 브로드캐스트 전송 (명령 이름만)
                    val intent = Intent("KEEPER_COMMAND").apply {
                        // Limits delivery to that package; only the command name is sent, not the
                        // serialized response used by sendKeeperBroadcast.
                        setPackage("kr.galrirel.keeper")
                        putExtra("command", KEEPER)
                    }
                    sendBroadcast(intent)

                    // 3) 전송 결과 기록: 결과 코드 Y + 이벤트 설명
                    LogUtil.writeAppLog("[command] sent 'Keeper' command to Keeper")
                    // "Y" here means sendBroadcast returned without throwing, not that any
                    // receiver handled the command.
                    scope.launch {
                        RcvReporter.cmdResult(cmd.device.event ?: KEEPER, "Y")
                        RcvReporter.event(cmd.device.event ?: KEEPER, "CmdTask", "Forwarded to Keeper")
                    }
                } catch (e: Exception) {
                    LogUtil.writeAppLog("[command] keeper forward error: ${e.message}")
                    scope.launch {
                        RcvReporter.cmdResult(cmd.device.event ?: KEEPER, "N")
                        RcvReporter.event(cmd.device.event ?: KEEPER, "CmdTask", "Forward fail: ${e.message}")
                    }
                }
            }

            // ---------------- REBOOT: 60초 쿨다운, 전달만 책임 ----------------
            REBOOT -> {
                // Uses the REBOOT key in lastExecAt; the whole CommandResponse is serialized into
                // the broadcast.
                if (!cooledDown(REBOOT, 60_000L)) return
                runCatching {
                    sendKeeperBroadcast(REBOOT, gson.toJson(cmd))
                }.onFailure { e ->
                    LogUtil.writeAppLog("[command] Reboot deliver error: ${e.message}")
                }
            }

            // ---------------- UPDATE: 1시간 쿨다운 + 조회만(실행은 Keeper) ----------------
            UPDATE -> {
                val now = System.currentTimeMillis()
                // As with KEEPER, the time is saved before the check runs, so a failed update
                // check still blocks another UPDATE for one hour.
                if (now - App.latelyUpdateCommandCallTime < ONE_HOUR_MS) {
                    LogUtil.writeAppLog("[command] UPDATE cooldown")
                    return
                }
                App.latelyUpdateCommandCallTime = now

                // 1) 수신 완료 이벤트
                scope.launch {
                    RcvReporter.event(cmd.device.event ?: UPDATE, "CmdTask", "UpdateCheck start")
                }

                // 2) 최신 버전 확인
                CallApi().updateCheck { raw ->
                    LogUtil.writeAppLog("[command] updateCheck response\n$raw")
                    try {
                        // If parsing yields null, the !! throws and the catch below treats it as a
                        // failed check.
                        val data = gson.fromJson(raw, UpdateCheckResponse::class.java)!!
                        // commandUpdate catches its own broadcast errors, so a failed forward
                        // there still results in "Y" being reported here.
                        commandUpdate(data) // 내부에서 Keeper로 URL 전달
                        // 3) 호출/결과 기록
                        scope.launch {
                            // updateCheck 성공 = 통신 성공(Y)
                            RcvReporter.cmdResult(cmd.device.event ?: UPDATE, "Y")
                            RcvReporter.event(cmd.device.event ?: UPDATE, "CmdTask", "Update applied or up-to-date")
                        }
                    } catch (e: Throwable) {
                        LogUtil.writeAppLog("[command] updateCheck error: ${e.message}")

                        scope.launch {
                            // A failure sends two separate reports: the UpdateError postRcv with
                            // E03 below, and the cmdResult "N" with its event from the next
                            // launch.
                            val rcvResult = CallApi().postRcv(
                                event = "UpdateError",
                                result = "N",
                                trigger = "P",
                                desc = "E03_CallUpdateApiError"
                            )

                            rcvResult
                                .onSuccess { LogUtil.writeAppLog("[RCV] ok $it") }
                                .onFailure { LogUtil.writeAppLog("[RCV] fail ${it.message}") }


                        }

                        scope.launch {
                            // updateCheck 실패 = 통신 실패(N)
                            RcvReporter.cmdResult(cmd.device.event ?: UPDATE, "N")
                            RcvReporter.event(cmd.device.event ?: UPDATE, "CmdTask", "UpdateCheck fail: ${e.message}")
                        }

                    }
                }
            }

            // ---------------- RESTART: 60초 쿨다운, 내부 stopSelf 후 Keeper에 전달 ----------------
            RESTART -> {
                // stopSelf only requests the stop and does not interrupt this method, so the
                // broadcast on the next line is still sent.
                if (!cooledDown(RESTART, 60_000L)) return
                try {
                    // 먼저 서비스 중단
                    stopSelf()
                    sendKeeperBroadcast(RESTART, gson.toJson(cmd))
                } catch (e: Throwable) {
                    LogUtil.writeAppLog("[command] Restart deliver error: ${e.message}")
                }
            }

            // ---------------- LOG: 60초 쿨다운, 로그 업로드 ----------------
            LOG -> {
                // Uses its own "LogSend:LOG" key, so it does not share a window with the other
                // commands.
                if (!cooledDown("LogSend:LOG", 60_000L)) return

                // [RCV] 시작 이벤트
                LogUtil.writeAppLog("[RCV] begin evt=${cmd.device.event ?: "LOG"} desc=UPLOAD START")

                // 실제 업로드 트리거
                logUpdate { ok, msg ->
                    // status: Y/N, kind="LOG"
                    // 최종 결과 로그는 성공/실패 모두 기록되게 메시지 분기
                    reportCmdResult(
                        event = cmd.device.event,
                        ok = ok,
                        desc = if (ok) "UPLOAD COMPLETE" else msg,
                        defaultEvent = "LOG"
                    )
                    // reportCmdResult launches its reports asynchronously, so this local log line
                    // may be written before they complete.
                    LogUtil.writeAppLog("[command] LOG: ${if (ok) "ok" else "fail"} $msg")
                }
            }

            // ---------------- 기타 커맨드: 전달만 ----------------
            else -> LogUtil.writeAppLog("[command] no handler (deliver only): $c")
        }
    }

    // =========================
    // Keeper 브로드캐스트 (커맨드 전달 표준화)
    // =========================
    private fun sendKeeperBroadcast(command: String, responseJson: String) {
        // setClassName sets an explicit component, so only that receiver class gets the action,
        // the command name, the response JSON and the version tag.
        val intent = Intent().apply {
            setClassName("kr.galrirel.keeper", "kr.galrirel.keeper.receiver.CommandReceiver")
            action = "KEEPER_COMMAND"
            putExtra("response", responseJson)
            putExtra("command", command)
            // The receiver gets the sender tagged as "galrirel_player_" plus the version name.
            putExtra("version", "galrirel_player_" + App.VERSION_NAME())
        }
        applicationContext.sendBroadcast(intent)
        LogUtil.writeAppLog("[command] $command")
    }

    // =========================
    // LOG 커맨드 리포팅 단축형 (기존 Reporter 재사용, 결과 코드 포함)
    // =========================
    private fun reportCmdResult(event: String?, ok: Boolean, desc: String? = null, defaultEvent: String = "LOG") {
        // A null or blank event falls back to defaultEvent; for example "  " becomes "LOG".
        val e = event?.trim().orEmpty().ifEmpty { defaultEvent }
        scope.launch {
            // 결과 분리(Y/N) + kind=LOG
            RcvReporter.cmdResult(e, if (ok) "Y" else "N")
            // 최종 이벤트 설명
            if (!desc.isNullOrBlank()) RcvReporter.event(e, "CmdTask", desc)

        }
    }

    //endregion

    private fun createNotificationChannel() {
        // Minimum importance keeps the required foreground notification as unobtrusive as
        // possible.
        val serviceChannel = NotificationChannel(
            channelId,
            "Timer Service Channel",
            NotificationManager.IMPORTANCE_MIN
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(serviceChannel)
    }

    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("Timer Service")
            .setContentText("Running periodic tasks in the background")
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Nothing is done per start request; the work begins in onCreate, and the system does not
        // recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope also stops any report coroutines that are still pending.
        job?.cancel()
        scope.cancel()
        initialized = false
    }

    override fun onBind(intent: Intent?): IBinder? = null

    fun commandUpdate(fileUri: String) {
        // Wraps a bare URL so both entry points send the same broadcast.
        commandUpdate(UpdateCheckResponse(url = fileUri))
    }

    fun commandUpdate(data: UpdateCheckResponse) {
        try {
            Log.e("commandUpdate",data.toString())
            val intent = Intent().apply {
                setClassName("kr.galrirel.keeper", "kr.galrirel.keeper.receiver.CommandReceiver") //리시버로 보냄.
                action = "KEEPER_COMMAND"
                putExtra("command", UPDATE)
                // The URL is sent both on its own and inside the full serialized response, so the
                // receiver can read either extra.
                putExtra("fileUri", data.url)
                putExtra("updateData", Gson().toJson(data)) //업데이트 파일 url을 담은 apiResponse 전달 (키퍼가 수행할수 있도록)
                putExtra("version", "galrirel_player_" + App.VERSION_NAME())
            }
            applicationContext.sendBroadcast(intent)

            // Keeper 업데이트 트리거 전송 성공 로그 (출력/메인서버 보고 없음)
            LogUtil.writeAppLog("[command] Update sent to Keeper: ${data.url}")
        }catch (e :Exception){
            //전달실패 서버에 postRcv 코드 N 보냄!
            scope.launch {
                val rcvResult = CallApi().postRcv(
                    event = "UpdateError",
                    result = "N",
                    trigger = "P",
                    desc = "E05_BroadCastCallError"
                )
                // Only a failed report is logged; a successful one leaves no local trace.
                rcvResult.onFailure {
                    LogUtil.writeAppLog("commandUpdate postRcv fail: ${it.message}")
                }
            }

            LogUtil.writeAppLog("commandUpdate exception: ${e.message}")
            Log.e("commandUpdate",e.message.toString())
        }

    }

}
