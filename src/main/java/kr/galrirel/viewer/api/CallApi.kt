/*
 * Wraps the device's HTTP calls (info, config, command, receive reports, file download, upload
 * check, upload, update check and security) around one shared Retrofit service, and runs each on
 * Dispatchers.IO. Most calls read App.deviceID and App.apiKey and send one request. They then take
 * the error body on failure or the success body otherwise, and write a pair of LogUtil.writeApiLog
 * lines: a Y/N status line with the URL, then a line with the payload or the error text. The
 * suspend calls return Result values, so network errors and HTTP errors reach the caller as
 * exceptions inside the Result rather than being thrown. uploadFiles runs uploadCheck first and
 * uses its JSON to decide what to send; the callback variants launch on a new IO scope and hand a
 * plain string to the main thread.
 */
package kr.galrirel.viewer.api

import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.galrirel.viewer.App
import kr.galrirel.viewer.api.request.CurrentTimeRcvRequest
import kr.galrirel.viewer.api.request.RcvRequest
import kr.galrirel.viewer.api.request.flatten
import kr.galrirel.viewer.util.AgentUtil
import kr.galrirel.viewer.util.LogUtil
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okio.Buffer
import retrofit2.Response

/**
 * Holds no state besides svc; each call builds its own paths and log URLs from App values at the
 * moment it runs.
 */
class CallApi {
    /**
     * The TAG values are the tag argument of LogUtil.writeApiLog, so every log line of one API
     * shares a label.
     */
    companion object {
        const val TAG_INFO = "info"
        const val TAG_CONFIG = "config"
        const val TAG_COMMAND = "cmd"
        const val TAG_PLAYLIST = "chan"        // 스케줄
        const val TAG_ADNET_AD = "chanPl"      // 광고 리스트 광고망
        const val TAG_AD = "ad"        // 공유 광고 리스트
        const val TAG_FILE = "file"
        const val TAG_REPORT = "rpt"
        const val TAG_RCV = "rcv"        // RECEIVE
        const val TAG_UPDATE = "update"

        const val TAG_UPLOAD_FILE = "upload"
        const val TAG_UPLOAD_CHECK = "upCheck"
        const val TAG_SECURITY = "security"
        const val TAG_HELLO_AD = "helloAd"
        const val TAG_HELLO_FILE = "helloFile"

        const val REPORT_TYPE_SUCCESS = "success"
        const val REPORT_TYPE_ERROR = "error"
    }

    // 응답 바디에서 code/message만 가볍게 파싱 (실패 판정용)
    private data class BaseRsp(val code: Int = 0, val message: String? = null, val local_message: String? = null)

    /**
     * Read once from RetrofitProvider when the instance is created; postRcvCurrent uses
     * RetrofitProvider.service directly instead of this field.
     */
    internal val svc = RetrofitProvider.service

    // -------------------- common helpers --------------------

    private fun testFlag(): String? = if (AgentUtil.isApiTest() == "Y") "y" else null

    /**
     * Creates the data folder if needed before writing; any failure, such as a write error, is
     * only sent to Logcat, so callers never see an exception and cannot tell whether the file was
     * written.
     */
    private fun saveJson(fileName: String, json: String) {
        try {
            val dir = App.SPACE_DATA_FOLDER;
            if (!dir.exists()) dir.mkdirs()

            File(dir, fileName).writeText(json)
            Log.d("[CallApi]", "응답 JSON 저장: ${File(dir, fileName).absolutePath}")
        } catch (e: Exception) {
            Log.e("[CallApi]", "JSON 저장 실패: ${e.message}")
        }
    }

    // --- 로그 공통 ---
    internal fun failUrl(tag: String, pathWithQuery: String, err: String?) {
        // Builds a log line from the full URL plus an optional error: err "HTTP 500" gives "<url>
        // HTTP 500", while a null or blank err logs the URL alone.
        val full = App.apiUrl(pathWithQuery)
        val detail = if (err.isNullOrBlank()) "" else " $err"
        LogUtil.writeApiLog("N", tag, "$full$detail")
    }

    /**
     * Only a negative code counts as failure: {"code":-3,"message":"busy"} logs two lines and
     * throws "API fail code=-3 busy". A code of 0 or more, a missing code (read as 0), or a body
     * Gson cannot parse returns normally.
     */
    internal fun parseBaseAndThrowIfFail(body: String, tag: String, url: String?) {
        val base = try { Gson().fromJson(body, BaseRsp::class.java) } catch (_: Throwable) { null }
        if (base != null && base.code < 0) {
            LogUtil.writeApiLog("N", tag, url.orEmpty())
            LogUtil.writeApiLog(" ", tag, "[code=${base.code}] ${base.message.orEmpty()} / ${base.local_message.orEmpty()}")
            // 중요: 래핑하지 말고 예외 메시지에 원문을 그대로 넣는다
            throw IllegalStateException("API fail code=${base.code} ${base.message}")
        }
    }

    // -------------------- APIs --------------------

    suspend fun getInfo(): Result<String> = withContext(Dispatchers.IO) {
        val devId = App.deviceID
        val apiKey = App.apiKey
        // path and url serve only the log lines; the request gets devId, apiKey and the test flag
        // as separate arguments to svc.getInfo.
        val path = "/v1/info/$devId?apiKey=$apiKey"
        val url = App.apiUrl(path)

        runCatching {
            val resp = svc.getInfo(devId, apiKey, test = testFlag())
            // On a non-2xx reply the error body's text is used; on success takeUnless turns it
            // into null, so the success body is taken. When neither exists the text is "".
            val body = resp.errorBody()?.string()?.takeUnless { resp.isSuccessful } ?: resp.body() ?: ""
            if (resp.isSuccessful) {
                LogUtil.writeApiLog("Y", TAG_INFO, url)
                LogUtil.writeApiLog(" ", TAG_INFO, body)
                return@runCatching body
            } else {
                LogUtil.writeApiLog("N", TAG_INFO, url)
                LogUtil.writeApiLog(" ", TAG_INFO, body)
                failUrl(TAG_INFO, path, "HTTP ${resp.code()}")
                // error() throws inside runCatching, so the onFailure block below also runs for
                // HTTP failures, with e.message "HTTP <code>".
                error("HTTP ${resp.code()}")
            }
        }.onFailure { e ->
            LogUtil.writeApiLog("N", TAG_INFO, url)
            // Reached by any exception thrown in the block, including network and I/O errors; the
            // returned Result keeps that exception for the caller.
            LogUtil.writeApiLog(" ", TAG_INFO, e.message ?: "unknown")
            failUrl(TAG_INFO, path, e.message)
        }
    }

    /**
     * Same flow as getInfo against /v1/cfg, logged under TAG_CONFIG.
     */
    suspend fun getCfg(): Result<String> = withContext(Dispatchers.IO) {
        val devId = App.deviceID
        val apiKey = App.apiKey
        val path = "/v1/cfg/$devId?apiKey=$apiKey"
        val url = App.apiUrl(path)

        runCatching {
            val resp = svc.getCfg(devId, apiKey, test = testFlag())
            val body = resp.errorBody()?.string()?.takeUnless { resp.isSuccessful } ?: resp.body() ?: ""
            if (resp.isSuccessful) {
                LogUtil.writeApiLog("Y", TAG_CONFIG, url)
                LogUtil.writeApiLog(" ", TAG_CONFIG, body)
                return@runCatching body
            } else {
                LogUtil.writeApiLog("N", TAG_CONFIG, url)
                LogUtil.writeApiLog(" ", TAG_CONFIG, body)
                failUrl(TAG_CONFIG, path, "HTTP ${resp.code()}")
                error("HTTP ${resp.code()}")
            }
        }.onFailure { e ->
            LogUtil.writeApiLog("N", TAG_CONFIG, url)
            LogUtil.writeApiLog(" ", TAG_CONFIG, e.message ?: "unknown")
            failUrl(TAG_CONFIG, path, e.message)
        }
    }

    /**
     * Same flow as getInfo against /v1/cmd, logged under TAG_COMMAND.
     */
    suspend fun getCmd(): Result<String> = withContext(Dispatchers.IO) {
        val devId = App.deviceID
        val apiKey = App.apiKey
        val path = "/v1/cmd/$devId?apiKey=$apiKey"
        val url = App.apiUrl(path)

        runCatching {
            val resp = svc.getCmd(devId, apiKey, test = testFlag())
            val body = resp.errorBody()?.string()?.takeUnless { resp.isSuccessful } ?: resp.body() ?: ""
            if (resp.isSuccessful) {
                LogUtil.writeApiLog("Y", TAG_COMMAND, url)
                LogUtil.writeApiLog(" ", TAG_COMMAND, body)
                return@runCatching body
            } else {
                LogUtil.writeApiLog("N", TAG_COMMAND, url)
                LogUtil.writeApiLog(" ", TAG_COMMAND, body)
                failUrl(TAG_COMMAND, path, "HTTP ${resp.code()}")
                error("HTTP ${resp.code()}")
            }
        }.onFailure { e ->
            LogUtil.writeApiLog("N", TAG_COMMAND, url)
            LogUtil.writeApiLog(" ", TAG_COMMAND, e.message ?: "unknown")
            failUrl(TAG_COMMAND, path, e.message)
        }
    }

    /**
     * Every report field is optional and is handed to RcvRequest as given; reporttype is the base
     * report code.
     */
    suspend fun postRcv(
        event: String? = null,
        result: String? = null,
        trigger: String? = null,
        playlist: Int? = null,
        lane: String? = null,
        name: String? = null,
        ver: String? = null,
        desc: String? = null,
        lat: Double? = null, lng: Double? = null,
        reporttype: Int = 1
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val testFlag = testFlag()
            // In API test mode 0x400 is added to the report type, so the default 1 becomes 1025
            // (0x401); outside test mode it stays 1.
            val rt = reporttype + if (testFlag != null) 0x400 else 0
            val req = RcvRequest(
                event = event,
                result = result,
                trigger = trigger,
                playlist = playlist,
                lane = lane,
                name = name,
                ver = ver,
                desc = desc,
                lat = lat, lng = lng,
                reporttype = rt
            )

            // bodyMap is built only for logging and is never sent. It adds apiKey and deviceID and
            // logs "1.0" for a null ver, whereas req carries ver exactly as passed.
            val bodyMap = mapOf(
                "apiKey" to App.apiKey,
                "deviceID" to App.deviceID,
                "reportType" to rt,
                "ver" to (ver ?: "1.0"),
                "event" to event,
                "result" to result,
                "trigger" to trigger,
                "playlist" to playlist,
                "lane" to lane,
                "name" to name,
                "desc" to desc,
                "lat" to lat,
                "lng" to lng
            )
            val bodyStr = Gson().toJson(bodyMap)
            val url = App.apiUrl("/v1/rcv")

            val resp = svc.postRcv(req)

            val respStr = resp.errorBody()?.string()?.takeUnless { resp.isSuccessful } ?: resp.body() ?: ""
            // 전송 로그 (성공/실패 구분 기록)
            if (resp.isSuccessful) {
                LogUtil.writeApiLog("Y", TAG_RCV, url)
                LogUtil.writeApiLog(" ", TAG_RCV, bodyStr)
            } else {
                LogUtil.writeApiLog("N", TAG_RCV, url)
                LogUtil.writeApiLog(" ", TAG_RCV, bodyStr)
                // Throwing here hands control to onFailure, so the caller gets a failed Result
                // carrying "HTTP <code>".
                error("HTTP ${resp.code()}")
            }
            // On success the caller gets the server's reply text, while the log lines above hold
            // the request map, not the reply.
            respStr
        }.onFailure {
            // bodyStr exists only inside runCatching, so the failure path rebuilds the same map
            // and calls testFlag() again to recompute the report type.
            val url = App.apiUrl("/v1/rcv")
            val bodyForLog = Gson().toJson(
                mapOf(
                    "apiKey" to App.apiKey,
                    "deviceID" to App.deviceID,
                    "reportType" to (reporttype + if (testFlag() != null) 0x400 else 0),
                    "ver" to (ver ?: "1.0"),
                    "event" to event,
                    "result" to result,
                    "trigger" to trigger,
                    "playlist" to playlist,
                    "lane" to lane,
                    "name" to name,
                    "desc" to desc,
                    "lat" to lat,
                    "lng" to lng
                )
            )
            LogUtil.writeApiLog("N", TAG_RCV, url)
            LogUtil.writeApiLog(" ", TAG_RCV, bodyForLog)
        }
    }

    /**
     * 현재 시간 수신 API 호출 (/v1/rcv/current/{deviceID})
     */
    suspend fun postRcvCurrent(req: CurrentTimeRcvRequest): Result<String> = withContext(Dispatchers.IO) {
        val devId = App.deviceID
        val apiKey = App.apiKey
        val path = "/v1/rcv/current/${devId}?apiKey=${apiKey}"
        val url = App.apiUrl(path)

        runCatching {
            // flatten receives true when the API test mode is "Y"; devId and apiKey go as separate
            // arguments, so url is used only by the log lines.
            val resp = RetrofitProvider.service.postRcvCurrent(devId, apiKey, req.flatten(AgentUtil.isApiTest() == "Y"))
            // There is no takeUnless here; this relies on Retrofit leaving errorBody() null for
            // successful responses, so success still yields the body.
            val body = resp.errorBody()?.string() ?: resp.body() ?: ""
            if (resp.isSuccessful) {
                LogUtil.writeApiLog("Y", TAG_RCV, url)
                LogUtil.writeApiLog(" ", TAG_RCV, body)
                return@runCatching body
            } else {
                LogUtil.writeApiLog("N", TAG_RCV, url)
                LogUtil.writeApiLog(" ", TAG_RCV, body)
                error("HTTP ${resp.code()}")
            }
        }.onFailure { e ->
            LogUtil.writeApiLog("N", TAG_RCV, url)
            LogUtil.writeApiLog(" ", TAG_RCV, e.message ?: "unknown")
        }
    }

    suspend fun getFile(destFile: File): Result<File> = withContext(Dispatchers.IO) {
        val devId = App.deviceID
        val apiKey = App.apiKey
        // fullUrl/logPath 분리 유지
        val logPath = "/v1/cus/file/${devId}?apiKey=${apiKey}&test=y&mgrID=${App.mgrID}"
        // logPath always shows test=y and the current mgrID, whatever testFlag() returns. Only the
        // log and failUrl lines use it; the request takes its query values from the downloadFile
        // arguments.
        val fullUrl = App.apiUrl(logPath)
        runCatching {
            val resp = svc.downloadFile(devId, apiKey, test = testFlag(), mgrID = App.mgrID)
            // The whole download is held in memory as a byte array before it is written; the same
            // bytes are decoded as UTF-8 only for the log.
            val bytes = resp.body()?.bytes()
            val errText = resp.errorBody()?.string().orEmpty()
            val text = if (resp.isSuccessful) (bytes?.toString(Charsets.UTF_8) ?: "") else errText

            if (!resp.isSuccessful) {
                LogUtil.writeApiLog("N", TAG_FILE, fullUrl)
                LogUtil.writeApiLog(" ", TAG_FILE, text)
                failUrl(TAG_FILE, logPath, "HTTP ${resp.code()}")
                error("HTTP ${resp.code()}")
            } else {
                // Parent folders are created first so a destination in a new directory can be
                // written. A success with no body writes text, which is then "", leaving an empty
                // file.
                destFile.parentFile?.mkdirs()
                if (bytes != null) destFile.writeBytes(bytes) else destFile.writeText(text, Charsets.UTF_8)

                LogUtil.writeApiLog("Y", TAG_FILE, fullUrl)
                // The full downloaded content is logged as text, whatever its size.
                LogUtil.writeApiLog(" ", TAG_FILE, text)
                return@runCatching destFile
            }
        }.onFailure { e ->
            LogUtil.writeApiLog("N", TAG_FILE, fullUrl)
            LogUtil.writeApiLog(" ", TAG_FILE, e.message ?: "unknown")
            failUrl(TAG_FILE, logPath, e.message)
        }
    }

    // filePath(=File절대경로) -> multipart name
    internal fun String.toUploadToken(): String {
        // Takes the file name, keeps the part after the last '_', drops the last extension and
        // removes any remaining dots: "/x/log_12.34.zip" gives "12.34.zip", then "12.34", then
        // "1234". A name without '_' or '.' keeps that part whole.
        val base = File(this).name // 예: 20251021_101112.zip
        return base.substringAfterLast('_')           // "101112.zip"
            .substringBeforeLast('.')                 // "101112"
            .replace(".", "")
            .trim()
    }

    // uploadCheck (filePaths: File 전체 경로 문자열 리스트)
    suspend fun uploadCheck(filePaths: List<String>): Result<String> =
        withContext(Dispatchers.IO) {
            // Only bare file names reach the server, one name value per path, so two paths with
            // the same file name send the same name twice.
            val devId = App.deviceID
            val apiKey = App.apiKey

            // GET Query로 names 배열 전달
            val names = filePaths.map { File(it).name }

            // 로그용 full URL (apiKey 마스킹)
            val path = "/v1/info/file"
            // The log URL is assembled by hand from the same values the call below receives, each
            // escaped with Uri.encode. It is then passed through RetrofitProvider.maskApiKey
            // before logging.
            val fullUrl = RetrofitProvider.maskApiKey(App.apiUrl(
                buildString {
                    append("$path?deviceID=")
                    append(Uri.encode(devId))
                    append("&apiKey=")
                    append(Uri.encode(apiKey))
                    val testVal = testFlag()
                    if (testVal != null) {
                        append("&test=").append(Uri.encode(testVal))
                    }
                    names.forEach { n -> append("&name=").append(Uri.encode(n)) }
                }
            ))

            runCatching {
                val resp = svc.uploadCheckGet(
                    deviceID = devId,
                    apiKey = apiKey,
                    names = names,
                    test = testFlag()
                )
                // Error body first, then success body, then "" through orEmpty.
                val body = resp.errorBody()?.string() ?: resp.body().orEmpty()
                if (resp.isSuccessful) {
                    LogUtil.writeApiLog("Y", TAG_UPLOAD_CHECK, fullUrl)
                    LogUtil.writeApiLog(" ", TAG_UPLOAD_CHECK, body)
                    return@runCatching body
                } else {
                    val code = resp.code()
                    LogUtil.writeApiLog("N", TAG_UPLOAD_CHECK, fullUrl)
                    LogUtil.writeApiLog(" ", TAG_UPLOAD_CHECK, body)
                    // 의미있는 에러 메시지 생성
                    val short = body.take(500).ifBlank { "HTTP $code" }
                    // The exception message is the first 500 characters of the error body, or
                    // "HTTP <code>" when the body is blank. upCheckFiles callers and uploadFiles
                    // callers therefore see the server's own text.
                    throw IllegalStateException(short)
                }
            }.onFailure { e ->
                LogUtil.writeApiLog("N", TAG_UPLOAD_CHECK, fullUrl)
                LogUtil.writeApiLog(" ", TAG_UPLOAD_CHECK, e.message ?: "unknown")
            }
        }

    fun upCheckFiles(
        filePaths: List<String>,
        callback: (String) -> Unit
    ) {
        // Each call starts a new scope that nothing cancels. The callback receives JSON on success
        // and the exception message (or "") on failure, so it must tell the two apart from the
        // text itself.
        CoroutineScope(Dispatchers.IO).launch {
            val result = uploadCheck(filePaths)
            val json = result.getOrElse { it.message ?: "" }

            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    suspend fun uploadFiles(
        filePaths: List<String>,
        type: String = "log",
        deviceId: String = App.deviceID,
        apiKey: String = App.apiKey
    ): Result<String> = withContext(Dispatchers.IO) {

        val checkJsonResult = uploadCheck(filePaths = filePaths) // 여기서 통과해야 업로드 진행
        // A failed check is returned unchanged, so the caller sees the uploadCheck exception and
        // nothing is uploaded.
        if (checkJsonResult.isFailure) {
            return@withContext checkJsonResult
        }
        val checkJson = checkJsonResult.getOrNull().orEmpty()

        // JSON that is not an object, or that fails to parse, becomes an empty map; every file
        // then reads as 0 and is kept for upload.
        val jsonMap: Map<String, Any?> = if (checkJson.isNullOrBlank()) emptyMap() else {
            try {
                @Suppress("UNCHECKED_CAST")
                Gson().fromJson(checkJson, Map::class.java) as Map<String, Any?>
            } catch (_: Exception) { emptyMap() }
        }

        // Reads only the top-level fileExistYn value and does not use path, so one value applies
        // to every file. Gson gives numbers as Double, so 406.0 becomes 406, the string "406"
        // parses to 406, and anything else becomes 0.
        fun getSucc(path: String): Int {
            val key = "fileExistYn"

            return when (val v = jsonMap[key]) {
                is Number -> v.toInt()
                is String -> v.toIntOrNull() ?: 0
                else -> 0
            }
        }

        // 업로드 대상 선정: 406 = 서버에 이미 있음 -> 업로드 스킵
        val upFiles: List<String> = filePaths.filter { full ->
            val realName = full.substringAfterLast('/')
            // A file is kept for upload unless the value is exactly 406; a missing key counts as 0
            // and keeps it. Example: {"fileExistYn":406} removes every path, and the check JSON is
            // returned below as success.
            getSucc(realName) != 406
        }
        if (upFiles.isEmpty()) {
            // 전부 406 → 그대로 성공 반환
            return@withContext Result.success(checkJson)
        }

        val path = "/v1/upload/$deviceId"
        runCatching {
            val mediaType = path.toMediaTypeOrNull()
            val deviceIdPart = deviceId.toRequestBody(mediaType)
            val versionPart = "1.0".toRequestBody(mediaType)
            // A folder name of "logs " gives rootPath "mgr/<deviceId>/logs", while a null or blank
            // folder gives "mgr/<deviceId>".
            val dirSuffix = if (App.SPACE_UP_MGR_FOLDER_PATH.isNullOrBlank()) "" else "/${App.SPACE_UP_MGR_FOLDER_PATH.orEmpty().trim()}"
            val bodyMap = hashMapOf<String, RequestBody>(
                "deviceID" to deviceIdPart,
                "ver" to versionPart,
                "rootPath" to "mgr/${deviceId}$dirSuffix".toRequestBody(mediaType),
                "partialPath" to "".toRequestBody(mediaType)                // 항상 빈 문자열
            )
            // 파일 경로 -> 파트 이름(파일명)
            val full2part = HashMap<String, String>()
            // The part name is the text after the last '/', so a path without '/' uses the whole
            // string.
            for (full in upFiles) {
                full2part[full] = full.substringAfterLast('/')
            }

            // multipart로 실제 업로드
            val resp: Response<String> = svc.uploadFiles(
                deviceId = deviceId,
                files = makeFileParts(upFiles, full2part),
                params = bodyMap,
                apiKey = apiKey,
                type = type
            ).execute()
            // On success errorBody() is null, so the body string is used, or "" if there is none.
            val body = resp.errorBody()?.string() ?: resp.body().orEmpty()
            if (resp.isSuccessful) {
                // Upload log lines record the relative path, not the full URL that the other calls
                // log.
                LogUtil.writeApiLog("Y", TAG_UPLOAD_FILE, path)
                LogUtil.writeApiLog(" ", TAG_UPLOAD_FILE, body)
                body
            } else {
                LogUtil.writeApiLog("N", TAG_UPLOAD_FILE, path)
                LogUtil.writeApiLog(" ", TAG_UPLOAD_FILE, body)
                failUrl(TAG_UPLOAD_FILE, path, "HTTP ${resp.code()}")
                // Thrown inside runCatching, so onFailure runs as well and the caller gets a
                // failed Result with "HTTP <code>".
                error("HTTP ${resp.code()}")
            }
        }.onFailure { e ->
            LogUtil.writeApiLog("N", TAG_UPLOAD_FILE, path)
            LogUtil.writeApiLog(" ", TAG_UPLOAD_FILE, e.message ?: "unknown")
            failUrl(TAG_UPLOAD_FILE, path, e.message)
        }
    }

    // 업로드 파일 파트: 파일마다 "files" 파트 하나, 파일명은 full2part 의 이름
    private fun makeFileParts(paths: List<String>, full2part: Map<String, String>): List<MultipartBody.Part> =
        paths.map { full ->
            val body = File(full).asRequestBody("application/octet-stream".toMediaTypeOrNull())
            // If full2part has no entry for a path, the part uses the file's own name.
            MultipartBody.Part.createFormData("files", full2part[full] ?: File(full).name, body)
        }

    /*
    로그 점검을 위한 requestBody 변환 함수
     */
    private fun asString(requestBody: RequestBody): String {
        // Writes the body into an in-memory okio Buffer and reads it back as UTF-8; any exception
        // yields "<?>" instead.
        return try {
            val buffer = Buffer()
            requestBody.writeTo(buffer)
            buffer.readUtf8()
        } catch (e: Exception) {
            "<?>"
        }
    }

    /**
     * Logs each text parameter as key = 'value' on the UPLOAD Logcat tag, using asString for every
     * value.
     */
    private fun printParams(params: Map<String, RequestBody>) {
        val sb = StringBuilder()
        sb.appendLine("UPLOAD PARAMS = {")
        for ((k, v) in params) {
            sb.appendLine("  $k = '${asString(v)}'")
        }
        sb.append("}")
        Log.d("UPLOAD", sb.toString())
    }

    /**
     * Callback form of uploadFiles that uses the default type "log" and App's device ID and API
     * key. As with upCheckFiles, success delivers the server text and failure delivers the
     * exception message.
     */
    fun uploadFiles(
        filePaths: List<String>,
        callback: (String) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val result = uploadFiles(filePaths)
            val json = result.getOrElse { it.message ?: "" }

            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    /**
     * ver defaults to "player." followed by App.VERSION_NAME(); the result reaches the caller only
     * through the callback, on the main thread.
     */
    fun updateCheck(
        deviceID: String = App.deviceID,
        apiKey: String = App.apiKey,
        ver: String = "player.${App.VERSION_NAME()}",
        callback: (String) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            var fullUrl = ""
            var finalText = ""

            try {
                val call = svc.updateCheck(deviceId = deviceID, apiKey = apiKey, ver = ver, test = testFlag())
                val resp = call.execute()

                // The URL is taken from the request OkHttp actually sent, so the log shows the
                // real query rather than a rebuilt one.
                fullUrl = resp.raw().request.url.toString()
                val text = resp.errorBody()?.string()?.takeUnless { resp.isSuccessful } ?: resp.body().orEmpty()
                finalText = text

                if (resp.isSuccessful) {
                    LogUtil.writeApiLog("Y", TAG_UPDATE, fullUrl)
                    // Success logs are cut at 3000 characters, but the callback still receives the
                    // full text.
                    LogUtil.writeApiLog(" ", TAG_UPDATE, text.take(3000))
                } else {
                    LogUtil.writeApiLog("N", TAG_UPDATE, fullUrl)
                    LogUtil.writeApiLog(" ", TAG_UPDATE, "HTTP ${resp.code()} $text")
                    // A failed response with an empty body gives the callback "HTTP <code>"
                    // instead of "".
                    if (text.isNullOrBlank()) finalText = "HTTP ${resp.code()}"
                }

            } catch (e: Exception) {
                // If the call threw before a response arrived, fullUrl is still blank, so a URL is
                // rebuilt from the arguments for the log.
                val fallback = fullUrl.ifBlank {
                    App.apiUrl("/v1/update/$deviceID?apiKey=$apiKey&ver=$ver")
                }
                LogUtil.writeApiLog("N", TAG_UPDATE, fallback)
                LogUtil.writeApiLog(" ", TAG_UPDATE, e.message ?: "unknown")
                // The callback receives the exception message as a plain string, with nothing to
                // mark it apart from a server reply.
                finalText = e.message ?: "unknown"
            }

            withContext(Dispatchers.Main) {
                callback(finalText)
            }
        }
    }

    suspend fun getSecurity(
        code: String
    ): Result<String> = withContext(Dispatchers.IO) {
        val devId = App.deviceID
        val apiKey = App.apiKey
        // Only code is sent to svc.getSecurity; path and url are built from App values for the log
        // lines alone.
        val path = "/v1/info/security/$devId?apiKey=$apiKey"
        val url = App.apiUrl(path)

        runCatching {
            val resp = svc.getSecurity(code)
            // Error body first, then success body, then "".
            val body = resp.errorBody()?.string() ?: resp.body() ?: ""
            if (resp.isSuccessful) {
                LogUtil.writeApiLog("Y", TAG_SECURITY, url)
                LogUtil.writeApiLog(" ", TAG_SECURITY, body)
                return@runCatching body
            } else {
                LogUtil.writeApiLog("N", TAG_SECURITY, url)
                LogUtil.writeApiLog(" ", TAG_SECURITY, body)
                failUrl(TAG_SECURITY, path, "HTTP ${resp.code()}")
                // Returned, not thrown, so onFailure does not log the same failure again.
                return@withContext Result.failure(IllegalStateException("HTTP ${resp.code()}"))
            }
        }.onFailure { e ->
            LogUtil.writeApiLog("N", TAG_SECURITY, url)
            // Reached only by exceptions thrown inside runCatching, such as network or I/O errors;
            // the HTTP failure above returns directly.
            LogUtil.writeApiLog(" ", TAG_SECURITY, e.message ?: "unknown")
            failUrl(TAG_SECURITY, path, e.message)
        }
    }
}
