package kr.galrirel.viewer.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.galrirel.viewer.App
import kr.galrirel.viewer.util.LogUtil

/**
 * filePaths 를 업로드 토큰으로 변환(빈 토큰 제외)하고,
 * "|"로 합쳐서 1회 호출
 *
 * ✅ 성공/실패 로그(실제 URL) 저장 규칙
 * - 성공: upCheck Y + (실제 URL + 응답)
 * - 실패: upCheck N + (실제 URL + 응답/예외 메시지)
 */
suspend fun CallApi.uploadCheck(filePaths: List<String>): Result<String> = withContext(Dispatchers.IO) {
    // Stays null until a response arrives; until then onFailure logs a deviceId label instead of
    // the URL.
    var lastUrl: String? = null

    runCatching {
        if (App.deviceID.isBlank() || App.apiKey.isBlank()) error("missing credentials")

        // Paths whose token is empty are dropped; if none remain, no request is made.
        val tokens = filePaths
            .map { it.toUploadToken() }
            .filter { it.isNotEmpty() }
        if (tokens.isEmpty()) throw IllegalArgumentException("no valid file tokens")

        // Example: tokens a and b are sent as the single sender value "a|b".
        val logSender = tokens.joinToString("|")
        val call = svc.uploadCheck(
            deviceId = App.deviceID,
            files = logSender,
            apiKey = App.apiKey,
            type = "log"
        )

        // Synchronous call; the whole block already runs on Dispatchers.IO.
        val resp = call.execute()

        // ✅ 실제 호출 URL 확보(쿼리 포함)
        lastUrl = resp.raw().request.url.toString()

        // 실패 응답이면 errorBody, 아니면 body 사용
        val raw = resp.errorBody()?.string()?.takeUnless { resp.isSuccessful } ?: resp.body().orEmpty()
        if (!resp.isSuccessful) {
            LogUtil.writeApiLog("N", CallApi.TAG_UPLOAD_CHECK, lastUrl!!)
            LogUtil.writeApiLog(" ", CallApi.TAG_UPLOAD_CHECK, "HTTP ${resp.code()} $raw")
            error("HTTP ${resp.code()}")
        }

        // ✅ 응답 본문 검증(실패면 예외)
        parseBaseAndThrowIfFail(raw, CallApi.TAG_UPLOAD_CHECK, lastUrl)

        // 업무 성공 로그
        LogUtil.writeApiLog("Y", CallApi.TAG_UPLOAD_CHECK, lastUrl!!)
        LogUtil.writeApiLog(" ", CallApi.TAG_UPLOAD_CHECK, raw) // payload=응답(메시지 포함)

        // The block's value becomes the success payload; any throw above becomes Result.failure.
        raw
    }.onFailure { t ->
        val urlOrPlan = lastUrl ?: ("upcheck (deviceId=${App.deviceID})")
        LogUtil.writeApiLog("N", CallApi.TAG_UPLOAD_CHECK, urlOrPlan)
        LogUtil.writeApiLog(" ", CallApi.TAG_UPLOAD_CHECK, t.message ?: "unknown")
    }
}
