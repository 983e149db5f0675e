package kr.galrirel.viewer.task

import android.content.Intent

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kr.galrirel.viewer.App
import kr.galrirel.viewer.api.CallApi
import kr.galrirel.viewer.api.RcvReporter
import kr.galrirel.viewer.api.response.CommandResponse
import kr.galrirel.viewer.util.LogUtil

/**
 * 명령 폴링 처리.
 *
 * - command 분기는 [onCommand] 콜백으로 호출자가 처리.
 * - ss_upload 는 내부에서 처리(Keeper 브로드캐스트).
 * - event 만 오는 경우 ack 까지 내부에서 처리.
 *
 * @return 이번 응답에서 처리된 항목이 있으면 true.
 */
suspend fun performCmdTask(
    onCommand: (CommandResponse) -> Unit,
    gson: Gson = Gson(),
): Boolean = withContext(Dispatchers.IO) {

    // Without credentials, no request is made and nothing counts as handled.
    if (App.deviceID.isBlank() || App.apiKey.isBlank()) return@withContext false

    var responded = false

    val cmdResult = CallApi().getCmd()
    cmdResult.onFailure {
        LogUtil.writeAppLog("[CMD] getCmd Failed : ${it.message ?: "unknown"}")
        RcvReporter.event(
            event = "CmdApiError",
            trigger = "TimerService",
            desc = (it.message ?: "unknown").take(200),
        )
    }
    // The failure was already reported above, so this only stops.
    if (!cmdResult.isSuccess) return@withContext false

    val raw = cmdResult.getOrThrow()

    // 파싱 오류
    // Gson gives null for an empty body, which counts as a parse error.
    val parseResult = runCatching { gson.fromJson(raw, CommandResponse::class.java) ?: error("empty response") }
    parseResult.onFailure {
        RcvReporter.event(
            event = "CmdParseError",
            trigger = "TimerService",
            desc = (it.message ?: "parse error").take(200),
        )
    }
    // responded is still false here.
    if (parseResult.isFailure) return@withContext responded
    val response = parseResult.getOrThrow()

    // ss_upload 브로드캐스트
    handleSsUpload(response)?.let { responded = true }

    // Trimming means a whitespace-only value counts as empty.
    val command = response.device.command.trim()
    val event = response.device.event.trim()

    // A command takes precedence and returns true. Its event is not acknowledged here and is left
    // to onCommand.
    if (command.isNotEmpty()) {
        LogUtil.writeAppLog("[CMD] received: $command (event='$event')")
        onCommand(response)
        return@withContext true
    }

    if (event.isNotEmpty()) {
        // An event that arrives without a command is acknowledged immediately with "Y".
        RcvReporter.cmdResult(event, "Y")
        responded = true
    }

    responded
}

/** ss_upload=true 면 Keeper 로 브로드캐스트. 실제 전송이 일어났으면 true. */
private fun handleSsUpload(response: CommandResponse): Boolean? {
    if (!response.device.ss_upload) return null
    return try {
        val intent = Intent("KEEPER_COMMAND").apply {
            // The explicit package limits delivery to that one app.
            `package` = "kr.galrirel.keeper"
            putExtra("command", "SS_UPLOAD")
            putExtra("ss_upload", true)
        }
        App.context().sendBroadcast(intent)
        LogUtil.writeAppLog("[CMD] sent 'SS_UPLOAD' to Keeper")
        true
    } catch (e: Exception) {
        LogUtil.writeAppLog("[CMD] SS_UPLOAD forward error: ${e.message}")
        // A failed send returns null, like no request, so it never counts as handled.
        null
    }
}
