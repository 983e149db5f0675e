/*
 * Uploads local files to the device upload endpoint synchronously and returns the response text as
 * a Result. Arguments are checked first. Each file is then logged with its size and a short
 * SHA-256 prefix and wrapped as an octet-stream part. The call runs on the current thread through
 * execute. The outcome is written to the app log and as Y or N entries in the API log.
 */
package kr.galrirel.viewer.api

import java.io.File

import kr.galrirel.viewer.util.AgentUtil
import kr.galrirel.viewer.util.LogUtil

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

internal fun CallApi.uploadFilesBody(
    deviceId: String,
    apiKey: String,
    filePaths: List<String>,
    type: String
): Result<String> {
    // 실패 로그에 사용할 요청 URL (요청 전 실패 시 null)
    var previewUrl: String? = null
    // Failed require checks, I/O errors and the error call below all end up as a Failure here
    // instead of escaping to the caller.
    return runCatching {
        require(deviceId.isNotBlank()) { "missing deviceID" }
        require(apiKey.isNotBlank())   { "missing apiKey" }
        require(filePaths.isNotEmpty()){ "no files" }
        LogUtil.writeAppLog("[UPLOAD] uploadFiles(): deviceID=$deviceId, type=$type, fileCount=${filePaths.size}")

        val parts = filePaths.map { p ->
            val f = File(p)
            require(f.exists()) { "file not found: $p" }
            val sizeB = f.length()
            // A hashing failure does not stop the upload; the log then shows "HASH_ERR", which
            // take(16) leaves intact.
            val shaPrefix = runCatching { AgentUtil.calculateSHA256(f) }
                .getOrElse { "HASH_ERR" }.take(16)

            LogUtil.writeAppLog("[UPLOAD] part: name=${f.name}, size=${sizeB}B, sha256=${shaPrefix}..., path=$p")

            val req = f.asRequestBody("application/octet-stream".toMediaTypeOrNull())
            // Every file goes under the same field name "files", and only the file name, not the
            // full path, is sent.
            MultipartBody.Part.createFormData("files", f.name, req)
        }

        // params is empty, so the request carries only the file parts plus the apiKey and type
        // query values.
        val call = svc.uploadFiles(
            deviceId = deviceId,
            files = parts,
            params = emptyMap(),
            apiKey = apiKey,
            type = type
        )

        // HTTP 실제 실행
        val resp = call.execute()

        // 최종 URL 캡처 (로그용, apiKey 마스킹)
        val usedUrl = RetrofitProvider.maskApiKey(resp.raw().request.url.toString())
        // previewUrl is set only once a response exists, so earlier failures are logged under the
        // "upload(deviceID=...)" label instead.
        previewUrl = usedUrl
        LogUtil.writeAppLog("[UPLOAD] REQUEST: ${resp.raw().request.method} $usedUrl")

        // 응답 바디 읽기
        val bodyStr = resp.errorBody()?.string().takeIf { !resp.isSuccessful }
            ?: resp.body() ?: ""
        // bodyStr holds the error body for non-2xx responses and the normal body otherwise,
        // falling back to an empty string when neither exists.
        LogUtil.writeAppLog("[UPLOAD] RESPONSE code=${resp.code()} body=$bodyStr")

        if (!resp.isSuccessful) {
            // 실패 시 N 로그 남기고 예외
            LogUtil.writeApiLog("N", CallApi.TAG_UPLOAD_FILE, usedUrl)
            LogUtil.writeApiLog(" ", CallApi.TAG_UPLOAD_FILE, "HTTP ${resp.code()} $bodyStr")
            // error throws IllegalStateException, which runCatching turns into the failure result
            // and onFailure logs.
            error("HTTP ${resp.code()}")
        }

        // 성공: 응답 파싱 후 실패면 예외, 아니면 Y 로그
        parseBaseAndThrowIfFail(bodyStr, CallApi.TAG_UPLOAD_FILE, usedUrl)
        // The Y entry is written only when parseBaseAndThrowIfFail returned without throwing.
        LogUtil.writeApiLog("Y", CallApi.TAG_UPLOAD_FILE, usedUrl)
        LogUtil.writeApiLog(" ", CallApi.TAG_UPLOAD_FILE, bodyStr)
        // This body text becomes the Success value of the returned Result.
        bodyStr
    }.onFailure { e ->
        LogUtil.writeAppLog("[UPLOAD] ERROR: ${e.message}")
        LogUtil.writeApiLog("N", CallApi.TAG_UPLOAD_FILE, previewUrl ?: "upload(deviceID=$deviceId)")
        LogUtil.writeApiLog(" ", CallApi.TAG_UPLOAD_FILE, e.message ?: "unknown")
    }
}
