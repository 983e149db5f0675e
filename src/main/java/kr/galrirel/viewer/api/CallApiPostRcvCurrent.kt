/*
 * Posts a current-time receive request to /v1/rcv as a flattened map and returns the response text
 * in a Result. The map is also serialized to JSON so that each log line can carry the URL and the
 * full payload. Success or failure is decided only by the HTTP status code.
 */
package kr.galrirel.viewer.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.galrirel.viewer.App
import kr.galrirel.viewer.api.request.CurrentTimeRcvRequest
import kr.galrirel.viewer.api.request.flatten
import kr.galrirel.viewer.util.AgentUtil
import kr.galrirel.viewer.util.LogUtil
import org.json.JSONObject

/**
 * /v1/rcv 로 현재 시각 수신 요청(flatten 된 map)을 전송한다.
 *
 * - 성공/실패 판단은 HTTP 응답 코드 기준
 */
suspend fun CallApi.postRcvCurrent(req: CurrentTimeRcvRequest): Result<String> = withContext(Dispatchers.IO) {
    // ✅ 로그 규칙: success=Y/N + url + payload(JSON 전체)
    try {
        // flatten receives true only when AgentUtil.isApiTest() returns exactly "Y".
        val map = req.flatten(AgentUtil.isApiTest() == "Y")
        val payloadJson = JSONObject(map).toString()

        val resp = RetrofitProvider.service.postRcv(map)
        // 실패 응답이면 errorBody, 아니면 body 사용
        val raw = resp.errorBody()?.string()?.takeUnless { resp.isSuccessful } ?: resp.body().orEmpty()

        if (!resp.isSuccessful) {
            LogUtil.writeApiLog("N", CallApi.TAG_RCV, "${App.apiUrl("/v1/rcv")} $payloadJson")
            // This throws an IllegalStateException that the catch below handles. An HTTP failure
            // therefore writes two N lines, and the second one carries "HTTP <code>".
            error("HTTP ${resp.code()}")
        }

        LogUtil.writeApiLog("Y", CallApi.TAG_RCV, "${App.apiUrl("/v1/rcv")} $payloadJson")
        Result.success(raw)
    } catch (t: Throwable) {
        // The payload is flattened again because the map built inside try is out of scope here.
        val payloadJson = JSONObject(req.flatten(AgentUtil.isApiTest() == "Y")).toString()
        LogUtil.writeApiLog("N", CallApi.TAG_RCV, "${App.apiUrl("/v1/rcv")} $payloadJson${t.message?.let { " $it" } ?: ""}")
        Result.failure(t)
    }
}
