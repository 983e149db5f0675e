/*
 * Builds report requests and sends them through CallApi.postRcvCurrent, returning that call's
 * Result unchanged. Each suspend reporter takes the API key and device ID from App, fetching them
 * only when the stored value is blank. It then wraps a typed payload with a numeric reportType: 1
 * for results, 2 for events, 4 for versions and 0 for test pings. The Async variants launch the
 * same calls on Dispatchers.IO in a scope the caller supplies. They return the Job and drop the
 * Result.
 */
package kr.galrirel.viewer.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kr.galrirel.viewer.App
import kr.galrirel.viewer.api.request.CurrentTimeRcvRequest
import kr.galrirel.viewer.api.request.EventReport
import kr.galrirel.viewer.api.request.ResultReport
import kr.galrirel.viewer.api.request.TestModeReport
import kr.galrirel.viewer.api.request.VersionReport

object RcvReporter {

    /** CallApi로 보고 요청 전송 */
    private suspend fun send(req: CurrentTimeRcvRequest): Result<String> {
        // A new CallApi is made for every report, so no client object is shared between sends.
        return CallApi().postRcvCurrent(req)
    }

    /** 명령 처리 결과 보고 */
    suspend fun cmdResult(event: String, result: String): Result<String> {
        // ifBlank runs fetchApiKey only when the stored key is empty or whitespace, so a key
        // already set skips the fetch. The device ID on the next line follows the same rule.
        val key = App.apiKey.ifBlank { App.fetchApiKey() }
        val did = App.deviceID.ifBlank { App.fetchDeviceID() }
        val req = CurrentTimeRcvRequest(
            apiKey = key,
            deviceID = did,
            reportType = 1,
            payload = ResultReport(event = event, result = result)
        )
        return send(req)
    }

    /** 일반 이벤트 보고 */
    suspend fun event(event: String, trigger: String, desc: String): Result<String> {
        val key = App.apiKey.ifBlank { App.fetchApiKey() }
        val did = App.deviceID.ifBlank { App.fetchDeviceID() }
        val req = CurrentTimeRcvRequest(
            apiKey = key,
            deviceID = did,
            reportType = 2,
            payload = EventReport(event = event, trigger = trigger, desc = desc)
        )
        return send(req)
    }

    /** 앱 버전 보고 - 필요 시 FCM 토큰 포함 */
    suspend fun version(ver: String, fcmToken: String? = null): Result<String> {
        val key = App.apiKey.ifBlank { App.fetchApiKey() }
        val did = App.deviceID.ifBlank { App.fetchDeviceID() }
        val req = CurrentTimeRcvRequest(
            apiKey = key,
            deviceID = did,
            reportType = 4,
            payload = VersionReport(ver = ver, fcmToken = fcmToken)
        )
        return send(req)
    }

    /** 테스트 모드 핑 */
    suspend fun testPing(enabled: Boolean = true): Result<String> {
        val key = App.apiKey.ifBlank { App.fetchApiKey() }
        val did = App.deviceID.ifBlank { App.fetchDeviceID() }
        val req = CurrentTimeRcvRequest(
            apiKey = key,
            deviceID = did,
            reportType = 0,
            payload = TestModeReport(testMode = enabled)
        )
        return send(req)
    }

    // ────────────────────────────────────────────────────────────────
    // 편의: 비동기 fire-and-forget 버전 (Scope 제공 시 사용)
    // ────────────────────────────────────────────────────────────────
    fun cmdResultAsync(scope: CoroutineScope, event: String, result: String) =
        scope.launch(Dispatchers.IO) { cmdResult(event, result) }

    /**
     * The qualifier picks the object's event function explicitly, because the String parameter has
     * the same name.
     */
    fun eventAsync(scope: CoroutineScope, event: String, trigger: String, desc: String) =
        scope.launch(Dispatchers.IO) { RcvReporter.event(event, trigger, desc) }

    fun versionAsync(scope: CoroutineScope, ver: String, fcmToken: String? = null) =
        scope.launch(Dispatchers.IO) { version(ver, fcmToken) }

    fun testPingAsync(scope: CoroutineScope, enabled: Boolean = true) =
        scope.launch(Dispatchers.IO) { testPing(enabled) }
}
