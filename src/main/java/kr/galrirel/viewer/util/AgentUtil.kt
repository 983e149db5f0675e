/*
 * Fetches device info, layout config and security data through CallApi, stores raw JSON responses
 * under the App data and config folders, and rebuilds App.layoutList and App.deviceTags from them.
 * The suspend fetch functions do the call and parse, and the scope-based wrappers run those on
 * Dispatchers.IO and hand results to callbacks on Dispatchers.Main. setLayoutData reads the cached
 * layout_config.json back through readJsonFile and tries several JSON shapes in turn. Other
 * helpers zip and prune dated log files, hash files, send progress broadcasts and launch a
 * separate app by package name.
 */
package kr.galrirel.viewer.util

import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gun0912.tedpermission.provider.TedPermissionProvider
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.galrirel.viewer.App
import kr.galrirel.viewer.api.CallApi
import kr.galrirel.viewer.api.response.ConfigResponse
import kr.galrirel.viewer.api.response.InfoResponse
import kr.galrirel.viewer.api.response.SecurityResponse
import kr.galrirel.viewer.data.LayoutData
import kr.galrirel.viewer.data.OldLayoutItem

object AgentUtil {
    /**
     * One lazily created Gson instance is shared by the parsing methods in this object.
     */
    private val gson: Gson by lazy { Gson() }

    /**
     * Resolved on first use, so App.SPACE_DATA_FOLDER is read only when info JSON is first saved.
     */
    private val infoJsonFile: File by lazy {
        File(App.SPACE_DATA_FOLDER, "info.json")
    }

    /**
     * Same path that readLayoutConfigJsonFile reads, so a config saved by fetchCfg is what the
     * next setLayoutData call loads.
     */
    private val cfgJsonFile: File by lazy {
        File(App.SPACE_CONFIG_FOLDER, "layout_config.json")
    }

    // ─────────────────────────────────────
    // ✅ suspend 함수
    // ─────────────────────────────────────

    suspend fun fetchCfgRaw(): Result<String> {
        // Returns the response body untouched: nothing is written to disk or parsed.
        return CallApi().getCfg()
    }

    suspend fun fetchCfg(): Result<ConfigResponse> {
        val result = CallApi().getCfg()
        // The transform runs only on success and saves the raw body before parsing, so the file is
        // written even when the body is not valid ConfigResponse JSON; Result.map does not catch,
        // so such a parse error is thrown out of fetchCfg instead of becoming a failed Result.
        return result.map {
            saveCfgJson(it)
            gson.fromJson(it, ConfigResponse::class.java)
        }
    }

    suspend fun fetchDeviceInfo(): Result<InfoResponse> {
        val result = CallApi().getInfo()
        return result.map {
            // Cached to info.json before parsing, following the same order as fetchCfg.
            saveInfoJson(it)
            gson.fromJson(it, InfoResponse::class.java)
        }
    }

    suspend fun fetchDeviceInfoRaw(): Result<String> {
        return CallApi().getInfo()
    }

    suspend fun fetchSecurity(code: String): Result<SecurityResponse> {
        // Unlike the other fetches, the security response is parsed but never written to disk.
        val result = CallApi().getSecurity(code)
        return result.map {
            gson.fromJson(it, SecurityResponse::class.java)
        }
    }


    fun readLayoutConfigJsonFile(): String {
        return readJsonFile(App.SPACE_CONFIG_FOLDER, "layout_config.json")
    }

    fun readJsonFile(folder: File, fileName: String): String {
        return readJsonFile(File(folder, fileName))
    }

    /**
     * Every failure path (null file, missing file, blank content, read exception) returns an empty
     * string instead of throwing, so callers must treat an empty result as no data.
     */
    fun readJsonFile(file: File?): String {
        return if (file == null) {
            "".also {
                LogUtil.writeAppLog("[readJsonFile] readJsonFile: file is null")
                Log.e("[readJsonFile]", "readJsonFile: file is null")
            }
        } else if (!file.exists()) {
            "".also {
                LogUtil.writeAppLog("[readJsonFile] readJsonFile: file does not exist - ${file.path}")
                Log.e("[readJsonFile]", "readJsonFile: file does not exist - ${file.path}")
            }
        } else {
            try {
                // use closes the FileInputStream when the block ends, including on exceptions.
                FileInputStream(file).use { stream ->
                    val reader = BufferedReader(InputStreamReader(stream))
                    val stringBuilder = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        // Lines are rejoined with a newline each; a file holding "{" and "}"
                        // becomes "{\n}\n", and the trailing newline is cut below to give "{\n}".
                        stringBuilder.append(line).append("\n")
                    }
                    if (stringBuilder.isNotEmpty()) {
                        stringBuilder.setLength(stringBuilder.length - 1)
                    }
                    val json = stringBuilder.toString().trim()
                    // Content made only of whitespace or newlines trims to blank and is reported
                    // as empty.
                    if (json.isNullOrBlank()) {
                        Log.e("[readJsonFile]", "readJsonFile: file is empty - ${file.path}")
                        ""
                    } else {
                        json
                    }
                }
            } catch (e: Exception) {
                LogUtil.writeAppLog("[readJsonFile] eadJsonFile: Error reading file - ${e.message}")
                Log.e("[readJsonFile]", "readJsonFile: Error reading file - ${e.message}")
                ""
            }
        }
    }

    /**
     * Clears App.layoutList first, so if nothing parses the list stays empty and the return value
     * is 0; otherwise it returns the number of layouts now in the list.
     */
    fun setLayoutData(): Int {
        LogUtil.writeAppLog("[Util]_SettingActivity setLayoutData")
        App.layoutList.clear()
        val jsonString = readLayoutConfigJsonFile()
        LogUtil.writeAppLog("[Util]_SettingActivity setLayoutData $jsonString")
        //Cfg
        try {
            // The object form is tried first; a JSON object with no layouts yields 0 here without
            // trying the array forms below.
            val cfg = gson.fromJson(jsonString, ConfigResponse::class.java)
            val list = cfg.layouts ?: emptyList()
            App.layoutList.addAll(list.filterNotNull())
            LogUtil.writeAppLog("[LayoutData] config.layouts size = ${App.layoutList.size}")
            return App.layoutList.size
        } catch (e: Exception) {
            // 배열 형식으로 재시도
        }

        // Reached when the object parse threw, e.g. because the file holds a top-level JSON array.
        try {
            // The array is first read as generic maps only to inspect its keys before parsing it
            // again with a concrete element type.
            val jsonArray = gson.fromJson<List<Map<String, Any?>>>(
                jsonString,
                object : TypeToken<List<Map<String, Any?>>>() {}.type
            )
            // Only the first element's keys decide the format; an empty array is not treated as
            // the positionX format and adds nothing through the LayoutData branch.
            val isV6 = jsonArray.firstOrNull()?.containsKey("positionX") == true
            if (isV6) {
                val v6Array = gson.fromJson<List<OldLayoutItem>>(
                    jsonString,
                    object : TypeToken<List<OldLayoutItem>>() {}.type
                )
                val groups = listOf("A", "B", "C", "D", "E")
                val convertedLayoutDataList = v6Array.mapIndexed { index, item ->
                    val groupType = if (index in groups.indices) groups[index] else "A"
                    item.toLayoutData(groupType)
                }
                App.layoutList.addAll(convertedLayoutDataList)
                LogUtil.writeAppLog("[LayoutData] convertedLayoutDataList : ${convertedLayoutDataList.size}")
            } else {
                val layoutDataList = gson.fromJson<List<LayoutData>>(
                    jsonString,
                    object : TypeToken<List<LayoutData>>() {}.type
                )
                App.layoutList.addAll(layoutDataList)
                LogUtil.writeAppLog("[LayoutData] layoutDataList : ${layoutDataList.size}")
            }
        } catch (e: Exception) {
            LogUtil.writeAppLog("[LayoutData] setLayoutData error: ${e.message}")
            Log.e("[LayoutData]", "SetLayoutData error: ${e.message}")
            return 0
        }
        return App.layoutList.size
    }

    fun isApiTest(): String {
       // Tester mode is reported as the string flag "Y" or "N".
       return if (App.isTesterMode) "Y" else "N"
    }

    // ─────────────────────────────────────
    // ✅ CoroutineScope 기반
    // ─────────────────────────────────────

    fun getDeviceInfo(
        scope: CoroutineScope,
        onSuccess: (InfoResponse) -> Unit = {},
        onFailure: (Throwable) -> Unit = {}
    ) {
        // The network call and file write run on IO; state updates and callbacks are switched to
        // Main.
        scope.launch(Dispatchers.IO) {
            val result = fetchDeviceInfo()
            withContext(Dispatchers.Main) {
                result.onSuccess { info ->
                    // ✅ device.tags → App.deviceTags
                    App.deviceTags = info.device?.tags.orEmpty()

                    LogUtil.writeAppLog("[INFO] Device tags updated: ${App.deviceTags}")

                    // ✅ layouts가 있으면 layout_config.json도 같이 저장
                    val layouts = info.layouts?.filterNotNull().orEmpty()
                    // Only a non-empty layouts list replaces App.layoutList and rewrites the
                    // config file; an empty one leaves both as they were.
                    if (layouts.isNotEmpty()) {
                        App.layoutList.clear()
                        App.layoutList.addAll(layouts)

                        // The layouts are wrapped in the ConfigResponse shape, the form
                        // setLayoutData tries first when it reads the config back.
                        val cfgToSave = ConfigResponse(
                            code = info.code,
                            message = info.message,
                            local_message = info.local_message,
                            layouts = layouts.toMutableList()
                        )
                        val json = Gson().toJson(cfgToSave)
                        FileUtil.writeLayoutConfigFile(json)
                        LogUtil.writeAppLog("[INFO] layout_config.json updated from /info (size=${layouts.size})")
                    } else {
                        LogUtil.writeAppLog("[INFO] /info.layouts empty -> skip layout_config.json write")
                    }

                    // Called after tags and layouts are updated, so the callback sees the new App
                    // state.
                    onSuccess(info)
                }
                result.onFailure {
                    LogUtil.writeAppLog("[INFO] getDeviceInfo failed: ${it.message}")
                    onFailure(it)
                }
            }
        }
    }

    /**
     * Unlike getDeviceInfo, this does not touch App.layoutList; the fetched config is only saved
     * to disk by fetchCfg, and it reaches the list through setLayoutData.
     */
    fun getCfg(
        scope: CoroutineScope,
        onSuccess: (ConfigResponse) -> Unit = {},
        onFailure: (Throwable) -> Unit = {}
    ) {
        LogUtil.writeAppLog("[DEBUG] getCfg(): launch start")
        scope.launch(Dispatchers.IO) {
            LogUtil.writeAppLog("[DEBUG] getCfg(): before fetchCfg()")
            val result = fetchCfg()
            withContext(Dispatchers.Main) {
                LogUtil.writeAppLog("[DEBUG] getCfg(): after fetchCfg() -> ${result.isSuccess}")
                result.onSuccess { onSuccess(it) }
                result.onFailure { onFailure(it) }
            }
        }
    }

    fun getSecurity(
        scope: CoroutineScope,
        code: String,
        onSuccess: (SecurityResponse) -> Unit = {},
        onFailure: (Throwable) -> Unit = {}
    ) {
        scope.launch(Dispatchers.IO) {
            val result = fetchSecurity(code)
            withContext(Dispatchers.Main) {
                // Success is passed through untouched; only failures are logged.
                result.onSuccess { onSuccess(it) }
                result.onFailure {
                    LogUtil.writeAppLog("[SECURITY] getSecurity failed: ${it.message}")
                    onFailure(it)
                }
            }
        }
    }

    // ─────────────────────────────────────
    // ✅ 내부 저장 로직
    // ─────────────────────────────────────

    private fun saveInfoJson(json: String) {
        try {
            // The folder is created on demand, and any write error is only logged, so the fetch
            // still returns the parsed result.
            if (!App.SPACE_DATA_FOLDER.exists()) {
                App.SPACE_DATA_FOLDER.mkdirs()
            }
            infoJsonFile.writeText(json)
            LogUtil.writeAppLog("[API] getDeviceInfo Success: ${infoJsonFile.absolutePath}")
        } catch (e: Exception) {
            LogUtil.writeAppLog("[API] getDeviceInfo Failed : ${e.message}")
        }
    }

    private fun saveCfgJson(json: String) {
        try {
            // Same create-then-write pattern as saveInfoJson, aimed at the config folder.
            if (!App.SPACE_CONFIG_FOLDER.exists()) {
                App.SPACE_CONFIG_FOLDER.mkdirs()
            }
            cfgJsonFile.writeText(json)
            LogUtil.writeAppLog("[API] getConfig Success: ${cfgJsonFile.absolutePath}")
        } catch (e: Exception) {
            LogUtil.writeAppLog("[API] getConfig Failed : ${e.message}")
        }
    }


    fun sendBroadCast(flag: Int) {
        // The meaning of flag is left to whichever receiver listens for
        // App.PROGRESS_BROADCAST_ACTION.
        val bIntent = Intent(App.PROGRESS_BROADCAST_ACTION)
        bIntent.putExtra("flag", flag)
        App.context().sendBroadcast(bIntent)
    }

    /**
     * Returns true only when alive.json existed and was deleted; the data folder is created as a
     * side effect even when there is nothing to delete.
     */
    fun removeAliveData(): Boolean{
        val folder = App.SPACE_DATA_FOLDER
        if (!folder.exists()) folder.mkdirs()

        val file = File(folder,"alive.json")
        return if(file.exists()){
            file.delete()
        } else {
            false
        }
    }

    /**
     * Same as removeAliveData but for jsonConfig.json in the config folder.
     */
    fun deleteOldLayoutFile(): Boolean{
        val folder = App.SPACE_CONFIG_FOLDER
        if (!folder.exists()) folder.mkdirs()

        val file = File(folder,"jsonConfig.json")
        return if(file.exists()){
            file.delete()
        } else {
            false
        }
    }

    /**
     * Builds zips for today, yesterday and the day before, and returns the paths of those that
     * exist afterwards.
     */
    suspend fun makeZipLog(): List<String>{
        return withContext(Dispatchers.IO) {
            val nowTime = System.currentTimeMillis()
            val dateFormat = SimpleDateFormat("yyyy.MM.dd", Locale.KOREA)
            val zipFilePaths = mutableListOf<String>()
            // 86400000 ms is one day; the largest product, 172,800,000, fits in an Int, and
            // subtracting it from the Long nowTime gives Long timestamps.
            val lastTimes = listOf(nowTime - 86400000 * 0, nowTime - 86400000 * 1, nowTime - 86400000 * 2)
            lastTimes.map { dateFormat.format(Date(it)) }.forEachIndexed { index, lastDay ->
                val zipFileName = "log_${lastDay}.zip"
                val zipFile = File(App.SPACE_LOG_FOLDER, zipFileName)
                // Today's zip is always rebuilt from scratch because today's log files can still
                // grow.
                if (index == 0) {
                    // getFilesWithDate throws if the log folder is missing, and that exception
                    // leaves makeZipLog uncaught.
                    val files = getFilesWithDate(App.SPACE_LOG_FOLDER, lastDay)
                    if (files.isNotEmpty()) {
                        if (zipFile.exists()) zipFile.delete()
                        ZipUtil().zipFiles(files, zipFile)
                        zipFilePaths.add(zipFile.absolutePath)
                    }
                } else {
                    // Earlier days reuse an existing zip and only zip their txt files when no zip
                    // exists yet; days without matching files add no path.
                    if (zipFile.exists()) {
                        zipFilePaths.add(zipFile.absolutePath)
                    } else {
                        getFilesWithDate(App.SPACE_LOG_FOLDER, lastDay).let { files ->
                            if (files.isNotEmpty()) {
                                ZipUtil().zipFiles(files, zipFile)
                                zipFilePaths.add(zipFile.absolutePath)
                            }
                        }
                    }
                }
            }
            zipFilePaths
        }
    }

    /**
     * 로그 폴더에 존재하는 zip 로그 중, 날짜가 days 일보다 오래된 파일을 삭제한다.
     * - 파일명 형식: log_yyyy.MM.dd.zip
     * - yyyy.MM.dd -> 00:00:00 기준 시각으로 파싱해서 "현재시각 - days" 기준으로 비교
     */
    fun cleanupOldZipLogs(days: Int = 14) {
        // ✅ zip 저장 폴더는 App.SPACE_LOG_FOLDER
        val folder = App.SPACE_LOG_FOLDER

        if (!folder.exists()) {
            LogUtil.writeAppLog("[LOG CLEANUP] 폴더 없음: ${folder.absolutePath}")
            return
        }

        // listFiles returns null only on an I/O error; an existing folder with no matching zips
        // gives an empty array and nothing is logged.
        val files = folder.listFiles { file: File ->
            file.isFile && file.name.startsWith("log_") && file.name.endsWith(".zip")
        } ?: run {
            LogUtil.writeAppLog("[LOG CLEANUP] zip log 파일 없음")
            return
        }

        val pattern = "yyyy.MM.dd"
        val sdf = SimpleDateFormat(pattern, Locale.KOREA)

        val nowMillis = System.currentTimeMillis()
        // The 24L factor makes the arithmetic Long, so large day counts do not overflow Int; 14
        // days is 1,209,600,000 ms.
        val cutoffMillis = nowMillis - days * 24L * 60L * 60L * 1000L

        files.forEach { file ->
            val name = file.name
            val datePart = name
                .removePrefix("log_")
                .removeSuffix(".zip")

            val fileTimeMillis = try {
                // A file dated 14 days back parses to midnight, which is earlier than a cutoff
                // taken at, for example, 10:00, so it is deleted; one dated 13 days back is kept.
                sdf.parse(datePart)?.time
            } catch (e: Exception) {
                LogUtil.writeAppLog("[LOG CLEANUP] 날짜 파싱 실패: name=$name, error=${e.message}")
                // Names whose date part cannot be parsed give null, so those files are kept.
                null
            }

            fileTimeMillis?.let { ts ->
                if (ts < cutoffMillis) {
                    val deleted = file.delete()
                    LogUtil.writeAppLog(
                        "[LOG CLEANUP] 오래된 zip 삭제: name=$name, fileTime=${sdf.format(Date(ts))}, " +
                                "threshold=${sdf.format(Date(cutoffMillis))}, deleted=$deleted"
                    )
                }
            }
        }
    }

    /**
     * A folder that is missing or not a directory throws IllegalArgumentException instead of
     * returning an empty list.
     */
    fun getFilesWithDate(folder: File, date: String): List<File> {
        if (!folder.exists() || !folder.isDirectory) {
            throw IllegalArgumentException("유효한 폴더 경로를 제공해야 합니다.")
        }
        // 특정 날짜가 포함된 파일 필터링
        return folder.listFiles { file: File ->
            file.isFile && file.name.contains("txt") && file.name.contains(date)
        }?.toList() ?: emptyList()
    }

    /**
     * Streams the file in 1 KB chunks and returns the SHA-256 as 64 lowercase hex characters, or
     * an empty string on any error.
     */
    fun calculateSHA256(file: File): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { fis ->
                val buffer = ByteArray(1024)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            // %02x on a Byte formats it as an unsigned 8-bit value, so -1 becomes "ff" and every
            // byte yields exactly two characters.
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            ""
        }
    }

    fun openKeeperApp() {
        openAnotherApp("kr.galrirel.keeper")
    }

    private fun openAnotherApp(pkgName: String) {
        // The context comes from TedPermissionProvider rather than App.context().
        val pm = TedPermissionProvider.context.packageManager
        // 설치 되어있는 앱의 패키지명으로 실행할 띄울 앱의 정보를 가져옴
        val intent = pm.getLaunchIntentForPackage(pkgName)
        if (intent != null) {
            // 존재 할 경우 앱을 실행
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            TedPermissionProvider.context.startActivity(intent)
        } else {
            // 설치되어 있지 않을 경우 Toast 메세지 띄움
            Toast.makeText(TedPermissionProvider.context, "키퍼 앱이 설치되지 않았습니다", Toast.LENGTH_SHORT).show()
        }
    }

}
