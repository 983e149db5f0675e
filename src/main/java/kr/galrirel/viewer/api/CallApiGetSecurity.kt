/*
 * Fetches the security resource for a code on the IO dispatcher and returns the response text in a
 * Result. Success writes a Y line with the full URL followed by the body. Failure writes an N line
 * with the URL followed by the body or exception message, and also reports the path through
 * failUrl.
 */
package kr.galrirel.viewer.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.galrirel.viewer.App
import kr.galrirel.viewer.util.LogUtil

/**
 * /v1/security/{code} 조회
 *
 * - HTTP 실패/예외면 failUrl 기록 후 Result.failure 반환
 */
suspend fun CallApi.getSecurity(code: String): Result<String> = withContext(Dispatchers.IO) {
    val api = "/v1/security/$code"

    try {
        val resp = svc.getSecurity(code)
        // 실패 응답이면 errorBody, 아니면 body 사용
        val raw = resp.errorBody()?.string()?.takeUnless { resp.isSuccessful } ?: resp.body().orEmpty()

        // A non-2xx response is returned as a failure without throwing, so the catch block below
        // never logs it a second time.
        if (!resp.isSuccessful) {
            LogUtil.writeApiLog("N", CallApi.TAG_SECURITY, App.apiUrl(api))
            LogUtil.writeApiLog(" ", CallApi.TAG_SECURITY, raw)
            failUrl(CallApi.TAG_SECURITY, api, "HTTP ${resp.code()}")
            return@withContext Result.failure(IllegalStateException("HTTP ${resp.code()}"))
        }

        LogUtil.writeApiLog("Y", CallApi.TAG_SECURITY, App.apiUrl(api))
        LogUtil.writeApiLog(" ", CallApi.TAG_SECURITY, raw)

        Result.success(raw)
    } catch (e: Throwable) {
        LogUtil.writeApiLog("N", CallApi.TAG_SECURITY, App.apiUrl(api))
        LogUtil.writeApiLog(" ", CallApi.TAG_SECURITY, e.message ?: "unknown")
        // failUrl receives the raw exception message, which may be null. Only the log line above
        // substitutes "unknown".
        failUrl(CallApi.TAG_SECURITY, api, e.message)
        Result.failure(e)
    }
}
