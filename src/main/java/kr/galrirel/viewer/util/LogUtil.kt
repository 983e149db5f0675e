package kr.galrirel.viewer.util

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kr.galrirel.viewer.App

/**
 * 앱/API 로그를 날짜별 텍스트 파일(space/log/app_yyyy.MM.dd.txt, api_yyyy.MM.dd.txt)에 남긴다.
 * The names hold "txt" and the day, which AgentUtil.getFilesWithDate and makeZipLog look for.
 */
object LogUtil {
    private const val KEEP_DAYS = 14
    private const val DAY_PATTERN = "yyyy.MM.dd"
    private val lock = Any()
    // SimpleDateFormat is not thread-safe: these two are used only while holding lock.
    private val dayFormat = SimpleDateFormat(DAY_PATTERN, Locale.KOREA)
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.KOREA)

    fun writeAppLog(msg: String) {
        Log.d("[APP_LOG]", msg)
        append("app", msg)
    }

    /** flag: "Y" 성공, "N" 실패, " " 앞 줄의 상세 내용 */
    fun writeApiLog(flag: String, tag: String, msg: String) {
        Log.d("[API_LOG]", "[$flag][$tag] $msg")
        append("api", "[$flag][$tag] $msg")
    }

    /** 14일이 지난 텍스트 로그 삭제 (zip 로그는 AgentUtil.cleanupOldZipLogs 가 정리) */
    fun deleteOldLogs() {
        val cutoff = System.currentTimeMillis() - KEEP_DAYS * 24L * 60L * 60L * 1000L
        val day = Regex("""(\d{4}\.\d{2}\.\d{2})\.txt$""")
        val parser = SimpleDateFormat(DAY_PATTERN, Locale.KOREA)
        App.SPACE_LOG_FOLDER.listFiles()?.forEach { file ->
            val date = day.find(file.name)?.groupValues?.get(1) ?: return@forEach
            val time = runCatching { parser.parse(date)?.time }.getOrNull()
            if (time != null && time < cutoff && file.delete()) {
                Log.d("[APP_LOG]", "오래된 로그 삭제: ${file.name}")
            }
        }
    }

    private fun append(kind: String, msg: String) {
        val now = Date()
        synchronized(lock) {
            val day = dayFormat.format(now)
            val time = timeFormat.format(now)
            try {
                val folder = App.SPACE_LOG_FOLDER
                if (!folder.exists()) folder.mkdirs()
                File(folder, "${kind}_$day.txt").appendText("$time $msg\n")
            } catch (e: Exception) {
                Log.e("[APP_LOG]", "로그 쓰기 실패: ${e.message}")
            }
        }
    }
}
