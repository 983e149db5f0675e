/*
 * Application subclass that holds process-wide state in its companion object and runs startup
 * work. onCreate registers lifecycle callbacks and builds the storage folder tree under the public
 * Downloads directory. It then resolves the API base URL from config files, prunes old logs and
 * initializes Firebase. Finally it writes a startup banner and reports the app version together
 * with an FCM token. The resolved base URL is read through getBaseUriDynamic and apiUrl, and the
 * companion's flags and lists are shared mutable state that other components read and write.
 * Anything using context() relies on the instance assigned during construction.
 */
package kr.galrirel.viewer

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.util.Log

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import kr.galrirel.viewer.api.RcvReporter
import kr.galrirel.viewer.api.response.MediaFile
import kr.galrirel.viewer.data.LayoutData
import kr.galrirel.viewer.fcm.FcmTokenProvider
import kr.galrirel.viewer.util.FileUtil
import kr.galrirel.viewer.util.LogUtil

import org.json.JSONObject

class App : Application() {
    /**
     * Assigned in the constructor, before onCreate, so context() works once the Application
     * exists. Before that, the !! in context() throws NullPointerException.
     */
    init {
        instance = this
    }

    companion object {
        private var instance: App? = null
        var deviceID: String = ""
        var apiKey: String = ""

        /**
         * Reads the config again on every call and returns an empty string when readConfig yields
         * null or the config has no deviceID. It does not update the companion's deviceID field.
         */
        fun fetchDeviceID():String{
            var deviceID = ""
            FileUtil.readConfig()?.let{
                deviceID = it.deviceID ?: ""
            }
            return deviceID
        }
        /**
         * Same pattern as fetchDeviceID: an empty string when the config or its apiKey is missing,
         * and the apiKey field is left untouched.
         */
        fun fetchApiKey():String{
            var apiKey = ""
            FileUtil.readConfig()?.let{
                apiKey = it.apiKey ?: ""
            }
            return apiKey
        }
        var mgrID: String = ""
        var deviceTags: String = ""
        var fcmToken: String? = null
        val layoutList: ArrayList<LayoutData> = ArrayList()

        fun context(): Context = instance!!.applicationContext
        /**
         * Falls back to an empty string only when the package lookup throws NameNotFoundException.
         */
        fun VERSION_NAME() : String {
            return try {
                context().packageManager
                    .getPackageInfo(context().packageName, 0)
                    .versionName.toString()
            } catch (_: PackageManager.NameNotFoundException) {
                ""
            }
        }

        /**
         * Volatile so a URL written by saveAdvancedBaseUri or initBaseUriFromAdvanced on one
         * thread is visible to readers on other threads.
         */
        @Volatile
        private var baseUriDynamic: String = ""

        fun getBaseUriDynamic(): String {
            return baseUriDynamic
        }

        /**
         * Joins with exactly one slash. Base "B" with path "/x" gives "B/x", and base "B/" with
         * path "x" also gives "B/x". Only leading slashes of path are removed, and an empty base
         * yields "/x".
         */
        fun apiUrl(path: String): String {
            val base = getBaseUriDynamic()
            val prefix = if (base.endsWith("/")) base else "$base/"
            return prefix + path.trimStart('/')
        }

        var latelyUpdateCommandCallTime: Long = 0
        var latelyKeeperCommandCallTime: Long = 0

        @Volatile var isFileTaskProcessing = false
        var isDownloading = false
        var downloadingTargetSet = setOf<String>()
        @Volatile
        var fileApiMap: Map<Int, String> = emptyMap<Int, String>()
        var foregroundWorking: Boolean = false
        fun isForegroundWorking() = foregroundWorking
        var monitorEnabled: Boolean = true
        var mediaFileList: List<MediaFile> = emptyList()
        /**
         * SupervisorJob keeps one failing child coroutine from cancelling its siblings; work runs
         * on the IO dispatcher.
         */
        val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        var isTesterMode = false
        var inMain = false
        fun isInMain() = inMain
        var doOpenWhenStop = true
        var isInProgress = false
        const val PROGRESS_BROADCAST_ACTION = "kr.galrirel.player.loadingTask"

        @Volatile
        var fileTaskMessageResId: Int = R.string.msg_downloading

        /**
         * Lazy, so the external storage path is resolved on first access rather than at class
         * load. Every other SPACE_* folder is a child of this one.
         */
        val SPACE_FOLDER: File by lazy {
            File(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                ), SPACE_FOLDER_NAME
            )
        }

        val SPACE_CONFIG_FOLDER: File by lazy {
            File(SPACE_FOLDER, SPACE_CONFIG_FOLDER_NAME)
        }

        val SPACE_DATA_FOLDER: File by lazy {
            File(SPACE_FOLDER, SPACE_DATA_FOLDER_NAME)
        }

        val SPACE_LOG_FOLDER: File by lazy {
            File(SPACE_FOLDER, SPACE_LOG_FOLDER_NAME)
        }

        val SPACE_RESOURCE_FOLDER: File by lazy {
            File(SPACE_FOLDER, SPACE_RESOURCE_FOLDER_NAME)
        }

        val SPACE_CHANNEL_FOLDER: File by lazy {
            File(SPACE_FOLDER, SPACE_CHANNEL_FOLDER_NAME)
        }

        val SPACE_APK_FOLDER: File by lazy {
            File(SPACE_FOLDER, SPACE_APK_FOLDER_NAME)
        }

        private const val SPACE_FOLDER_NAME = "space"
        private const val SPACE_CONFIG_FOLDER_NAME = "config"
        private const val SPACE_DATA_FOLDER_NAME = "data"
        private const val SPACE_LOG_FOLDER_NAME = "log"
        private const val SPACE_RESOURCE_FOLDER_NAME = "resource"
        private const val SPACE_CHANNEL_FOLDER_NAME = "channel"
        private const val SPACE_APK_FOLDER_NAME = "apk"

        /** Folder under mgr/<deviceID> on the server that uploaded logs go to */
        val SPACE_UP_MGR_FOLDER_PATH: String? = SPACE_LOG_FOLDER_NAME

        /**
         * Each folder is checked on its own and created with mkdirs, which also creates missing
         * parents. A false return from mkdirs only skips the log line. Any exception is logged and
         * swallowed, so startup carries on even if the tree is incomplete.
         */
        fun ensureFolderStructure() {
            try {
                if (!SPACE_FOLDER.exists()) {
                    val created = SPACE_FOLDER.mkdirs()
                    if (created) Log.e("[SPACE_FOLDER]", "루트 폴더 생성됨: ${SPACE_FOLDER.absolutePath}")
                }
                if (!SPACE_CONFIG_FOLDER.exists()) {
                    val created = SPACE_CONFIG_FOLDER.mkdirs()
                    if (created) Log.e("[SPACE_CONFIG_FOLDER]", "설정 폴더 생성됨: ${SPACE_CONFIG_FOLDER.absolutePath}")
                }
                if (!SPACE_DATA_FOLDER.exists()) {
                    val created = SPACE_DATA_FOLDER.mkdirs()
                    if (created) Log.e("[SPACE_DATA_FOLDER]", "데이터 폴더 생성됨: ${SPACE_DATA_FOLDER.absolutePath}")
                }
                if (!SPACE_LOG_FOLDER.exists()) {
                    val created = SPACE_LOG_FOLDER.mkdirs()
                    if (created) Log.e("[SPACE_LOG_FOLDER]", "로그 폴더 생성됨: ${SPACE_LOG_FOLDER.absolutePath}")
                }
                if (!SPACE_RESOURCE_FOLDER.exists()) {
                    val created = SPACE_RESOURCE_FOLDER.mkdirs()
                    if (created) Log.e("[SPACE_RESOURCE_FOLDER]", "컨텐츠 폴더 생성됨: ${SPACE_RESOURCE_FOLDER.absolutePath}")
                }
                if (!SPACE_CHANNEL_FOLDER.exists()) {
                    val created = SPACE_CHANNEL_FOLDER.mkdirs()
                    if (created) Log.e("[SPACE_CHANNEL_FOLDER]", "채널 폴더 생성됨: ${SPACE_CHANNEL_FOLDER.absolutePath}")
                }
                if (!SPACE_APK_FOLDER.exists()) {
                    val created = SPACE_APK_FOLDER.mkdirs()
                    if (created) Log.e("[SPACE_APK_FOLDER]", "APK 폴더 생성됨: ${SPACE_APK_FOLDER.absolutePath}")
                }
            } catch (e: Exception) {
                Log.e("[FOLDER_ERROR]", "폴더 생성 중 오류: ${e.message}")
            }
        }

        private fun advancedFile(): File = File(SPACE_CONFIG_FOLDER, "advanced.json")

        /**
         * Precedence is: a non-blank advanced.txt, then a non-blank baseUri in advanced.json, then
         * the R.string.base_url resource. baseUriDynamic is set to the resource value first, so
         * every exit path leaves a usable URL. For example, advanced.txt containing " X " is
         * trimmed to "X", written into advanced.json and applied.
         */
        fun initBaseUriFromAdvanced() {
            val assetUri = context().getString(R.string.base_url).trim()
            baseUriDynamic = assetUri

            try {
                val txt = File(SPACE_CONFIG_FOLDER, "advanced.txt")
                val json = File(SPACE_CONFIG_FOLDER, "advanced.json")
                // A non-empty advanced.txt takes precedence and is persisted into advanced.json
                if (txt.exists()) {
                    val v = txt.readText().trim()
                    if (v.isNotEmpty()) {
                        saveAdvancedBaseUri(v)
                        Log.d("[App]", "advanced.txt 읽어서 advanced.json 저장 및 baseUri 적용: ${getBaseUriDynamic()}")
                        return
                    }
                }
                if (json.exists()) {
                    val v = JSONObject(json.readText()).optString("baseUri", assetUri).trim()
                    if (v.isNotEmpty()) {
                        baseUriDynamic = v
                        Log.d("[App]", "advanced.json 로드: ${getBaseUriDynamic()}")
                        return
                    }
                }
                saveAdvancedBaseUri(assetUri)
                Log.d("[App]", "advanced.json 기본값 생성: ${getBaseUriDynamic()}")
            } catch (e: Exception) {
                baseUriDynamic = assetUri
                Log.e("[App]", "advanced 초기화 오류: ${e.message}", e)
            }
        }

        /**
         * The file is written before baseUriDynamic is assigned. If mkdirs or writeText throws,
         * the in-memory URL keeps its previous value and only an error is logged.
         */
        fun saveAdvancedBaseUri(newUrl: String) {
            try {
                if (!SPACE_CONFIG_FOLDER.exists()) SPACE_CONFIG_FOLDER.mkdirs()
                val json = JSONObject().put("baseUri", newUrl.trim()).toString()
                advancedFile().writeText(json)
                baseUriDynamic = newUrl.trim()
                Log.d("[App]", "advanced.json 저장 완료: ${advancedFile().absolutePath} -> ${getBaseUriDynamic()}")
            } catch (e: Exception) {
                Log.e("[App]", "advanced.json 저장 오류: ${e.message}", e)
            }
        }

    }

    override fun onCreate() {
        super.onCreate()

        // Registered before any other startup work, so the callbacks see every activity the
        // process creates.
        registerActivityLifecycleCallbacks(AppOnCreateCallbacks())

        val time = System.currentTimeMillis()
        Log.d("[APP]", "onCreate 시작")

        // Folders are created before initBaseUriFromAdvanced reads config files from
        // SPACE_CONFIG_FOLDER.
        ensureFolderStructure()

        initBaseUriFromAdvanced()

        LogUtil.deleteOldLogs()

        // initializeApp returns null when no default Firebase options can be loaded. In that case
        // checkGMS is skipped and no token is requested here.
        val app = FirebaseApp.initializeApp(this)
        if (app == null) {
            Log.e("FCM_BRIDGE", "Firebase initialize 실패")
        } else {
            checkGMS()
        }

        LogUtil.writeAppLog("[APP] ")
        LogUtil.writeAppLog("[APP] ")
        LogUtil.writeAppLog("[APP] start =================== ${VERSION_NAME()}")
        LogUtil.writeAppLog("[APP] ")
        LogUtil.writeAppLog("[APP] ")

        sendVersionWithFcmToken()

        LogUtil.writeAppLog("[APP] baseUrl=${getBaseUriDynamic()}")
    }

    /**
     * Catches Throwable so a device without Play services falls back to gmsOk = false instead of
     * crashing. The token arrives asynchronously and is stored in fcmToken only on success, so
     * fcmToken may still be null after onCreate returns.
     */
    fun checkGMS() {
        val gmsOk = try {
            GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
        } catch (_: Throwable) {
            false
        }

        if (gmsOk) {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    Log.i("FCM_BRIDGE", "onNewToken(from App) = $token")
                    fcmToken = token
                }
                .addOnFailureListener { e ->
                    Log.e("FCM_BRIDGE", "getToken failed", e)
                }
        } else {
            Log.w("FCM_BRIDGE", "GMS unavailable; skipping FCM init")
        }
    }

    /**
     * A non-blank cached token is reported immediately without a network fetch. Otherwise a fresh
     * token is requested, saved through FcmTokenProvider, then reported. Each report runs in a new
     * IO scope rather than appScope.
     */
    private fun sendVersionWithFcmToken() {
        val cached = FcmTokenProvider.get(this)
        if (!cached.isNullOrBlank()) {
            Log.i("FCM_BRIDGE", "use cached token = $cached")
            RcvReporter.versionAsync(
                scope = CoroutineScope(Dispatchers.IO),
                ver = VERSION_NAME(),
                fcmToken = cached
            )
            return
        }
        // This path runs even when checkGMS was skipped. If fetching the token fails, only the
        // error is logged and no version report is sent.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                Log.i("FCM_BRIDGE", "fresh token = $token")
                FcmTokenProvider.save(applicationContext, token)
                RcvReporter.versionAsync(
                    scope = CoroutineScope(Dispatchers.IO),
                    ver = VERSION_NAME(),
                    fcmToken = token
                )
            }
            .addOnFailureListener { e ->
                Log.e("FCM_BRIDGE", "getToken failed", e)
            }
    }
}
