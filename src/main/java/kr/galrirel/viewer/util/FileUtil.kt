/*
 * Persists the app's JSON state under the config and data folders held by App: config.json with
 * device credentials, file.json read back as a FileResponse, layout_config.json written as given,
 * and alive.json holding per-lane alive times. Readers return null (config, file) or a default
 * AliveData (alive) instead of throwing, and log the raw text that failed to parse. writeAliveJson
 * is read-modify-write: it loads the current AliveData, passes the lane and current time to
 * updateAliveTime, removes alive.json from both folders, then rewrites the data-folder file and
 * syncs it. readRecentAliveEpoch reads the stored date back as a Long.
 */
package kr.galrirel.viewer.util

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.Calendar
import kr.galrirel.player.data.ConfigData
import kr.galrirel.viewer.App
import kr.galrirel.viewer.api.response.FileResponse
import kr.galrirel.viewer.data.AliveData

object FileUtil {
	
	/**
	 * Used only when writing config.json; pretty output keeps the file readable by hand, and
	 * disableHtmlEscaping leaves characters such as < and = unescaped.
	 */
	private val prettyGson by lazy { GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create() }
	/**
	 * Shared parser for config.json and file.json; the alive.json paths create their own Gson
	 * instances instead.
	 */
	private val plainGson by lazy { Gson() }
	
	// ////////////////////////////////////////////////////////////////////////////////////////
	// --- Config
	// ////////////////////////////////////////////////////////////////////////////////////////
	
	fun readConfig(): ConfigData? {
		
		// A missing file yields null without attempting a read.
		val file = File(App.SPACE_CONFIG_FOLDER, "config.json")
		if (!file.exists()) {
			Log.e("[CONFIG]", "파일 없음: ${file.absolutePath}")
			return null
		}
		
		// Declared outside the try so every catch branch can log whatever text was read; it stays
		// empty when the read itself failed.
		var json = ""
		try {
			// UTF-8 로 모든 바이트를 읽어서 문자열로 변환
			json = BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8)).use { it.readText() }
			// Gson returns null for empty input, so an empty config.json also yields null here.
			val result = plainGson.fromJson(json, ConfigData::class.java)
			Log.e("[CONFIG]", "파일 읽기 성공: ${file.absolutePath}")
			return result
		} catch (e: Exception) {
			when (e) {
				is IOException         -> Log.e("[CONFIG]", "파일 읽기 오류: ${e.message} : $json")
				is JsonSyntaxException -> Log.e("[CONFIG]", "JSON 파싱 오류: ${e.message} : $json")
				else                   -> Log.e("[CONFIG]", "기타 오류: ${e.message} : $json")
			}
			return null
		}
	}
	
	fun writeConfig(deviceID: String, apiKey: String, mgrID: String) {
		val file = File(App.SPACE_CONFIG_FOLDER, "config.json")
		// The package name comes from the running app, so it is part of the equality check below.
		val newConfig = ConfigData(deviceID, apiKey, mgrID, App.context().packageName)
		
		// Defaults to writing; only an existing config that reads and parses and equals the new
		// one turns this off.
		var needsUpdate = true
		if (file.exists()) {
			try {
				val oldJson = file.readText()
				val oldConfig = plainGson.fromJson(oldJson, ConfigData::class.java)
				if (oldConfig == newConfig)
				{
					Log.d("[CONFIG]", "설정 동일 → 저장 생략")
					needsUpdate = false
				}
			} catch (e: Exception) {
				// Any read or parse failure leaves needsUpdate true, so a corrupt file is
				// overwritten.
				Log.e("[CONFIG]", "기존 설정 읽기 실패 → 덮어쓰기 진행: ${e.message}")
			}
		}
		
		if (needsUpdate) {
			val json = prettyGson.toJson(newConfig)
			ensureDir(App.SPACE_CONFIG_FOLDER)
			// Unlike the readers, write failures here are not caught and propagate to the caller.
			file.writeText(json, Charsets.UTF_8)
			Log.d("[CONFIG]", "설정 변경됨 → config.json 저장 완료")
		}
	}
	
	// ////////////////////////////////////////////////////////////////////////////////////////
	// --- File
	// ////////////////////////////////////////////////////////////////////////////////////////
	
	fun readFile(): FileResponse? {
		val file = File(App.SPACE_DATA_FOLDER, "file.json")
		if (!file.exists()) {
			Log.e("[FILE]", "파일 없음: ${file.absolutePath}")
			return null
		}
		
		var json = ""
		try {
			// UTF-8 로 모든 바이트를 읽어서 문자열로 변환
			json = BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8)).use { it.readText() }
			// Same read-and-parse path as readConfig, but for file.json in the data folder.
			val result = plainGson.fromJson(json, FileResponse::class.java)
			Log.e("[FILE]", "파일 읽기 성공: ${file.absolutePath}")
			return result
		} catch (e: Exception) {
			when (e) {
				is IOException         -> Log.e("[FILE]", "파일 읽기 오류: ${e.message} : $json")
				is JsonSyntaxException -> Log.e("[FILE]", "JSON 파싱 오류: ${e.message} : $json")
				else                   -> Log.e("[FILE]", "기타 오류: ${e.message} : $json")
			}
			return null
		}
	}
	
	// ////////////////////////////////////////////////////////////////////////////////////////
	// --- Layout Config
	// ////////////////////////////////////////////////////////////////////////////////////////
	
	fun writeLayoutConfigFile(json: String) {
		val folder = App.SPACE_CONFIG_FOLDER
		if (!folder.exists()) folder.mkdirs()
		
		val file = File(folder, "layout_config.json")
		
		try {
			// trimIndent strips the common leading indentation and a blank first and last line
			// before saving; a failed write is only logged.
			file.writeText(json.trimIndent(), Charsets.UTF_8)
			Log.d("[LAYOUT]", "layout_config.json 저장 완료: ${file.absolutePath}")
		} catch (e: Exception) {
			Log.e("[LAYOUT]", "layout_config.json 저장 실패: ${e.message}", e)
		}
	}
	
	// ////////////////////////////////////////////////////////////////////////////////////////
	// --- Alive
	// ////////////////////////////////////////////////////////////////////////////////////////
	
	private fun ensureDir(dir: File) {
		// A failed mkdirs is logged but not thrown, so the caller's next write is still attempted.
		if (!dir.exists() && !dir.mkdirs()) {
			Log.e("[FileUtil]", "디렉토리 생성 실패: ${dir.absolutePath}")
		}
	}
	
	private val aliveDir: File
		get() = App.SPACE_DATA_FOLDER
	private val aliveFile: File
		get() = File(aliveDir, "alive.json")
	
	private fun deleteOldAliveJson() {
		// 설정 폴더의 alive.json
		runCatching {
			// Each deletion runs in its own runCatching, so a failure on the config-folder copy
			// does not skip the data-folder copy.
			val old1 = File(App.SPACE_CONFIG_FOLDER, "alive.json")
			if (old1.exists()) old1.delete()
		}
		// 데이터 폴더의 alive.json
		runCatching {
			val old2 = File(App.SPACE_DATA_FOLDER, "alive.json")
			if (old2.exists()) old2.delete()
		}
	}
	
	fun readAliveData(): AliveData {
		val file = File(App.SPACE_DATA_FOLDER, "alive.json")
		// A missing, unreadable or malformed file falls back to a default AliveData instead of
		// throwing.
		val aliveData = if (file.exists()) {
			try {
				file.inputStream().use {
					val reader = BufferedReader(InputStreamReader(it, Charsets.UTF_8))
					val stringBuilder = StringBuilder()
					
					var line: String?
					while (reader.readLine().also { line = it } != null) {
						// Re-adds the newline that readLine strips; it does not affect JSON
						// parsing.
						stringBuilder.append(line).append("\n")
					}
					
					Gson().fromJson(stringBuilder.toString(), AliveData::class.java)
				}
			} catch (e: Exception) {
				e.printStackTrace()
				AliveData()
			}
		} else AliveData()
		return aliveData
	}
	
	@Throws(IOException::class)
	fun writeAliveJson(lane: String) {
		// 1) 디렉터리/파일 준비
		val dir = App.SPACE_DATA_FOLDER
		if (!dir.exists()) dir.mkdirs()
		val file = File(dir, "alive.json")
		
		// 2) 현재 시각
		val nowMs = Calendar.getInstance().time.time
		
		// 3) 기존 alive.json 읽기 (없으면 빈 AliveData)
		val aliveData = readAliveData()
		aliveData.updateAliveTime(lane, nowMs)
		// Runs after readAliveData, so the previous contents are already in memory when both
		// alive.json copies are removed.
		deleteOldAliveJson()
		
		// 4) JSON 직렬화
		val bytes = Gson().toJson(aliveData).toByteArray(Charsets.UTF_8)
		
		// 5) 로그
		Log.i("writeAliveJson", "$aliveData")
		
		// 6) 파일 쓰기: write → flush → fsync
		val out: FileOutputStream? = try {
			// append = false truncates any existing file; if opening fails, the error is logged
			// and the write is skipped rather than thrown.
			FileOutputStream(file, /* append = */ false)
		} catch (e: Exception) {
			Log.e("writeAliveJson", e.message ?: "error", e)
			null
		}
		
		if (out != null) out.use {
			out.write(bytes)
			out.flush()
			// fd.sync()는 Android에서 가능한 경우에만
			try {
				// fsync pushes the bytes to storage before close; a failure here is ignored
				// because the bytes were already written and flushed.
				out.fd.sync()
			} catch (_: Throwable) { /* ignore */
			}
		}
	}
	
	/**
	 * Returns the stored date as epoch millis: "12345" gives 12345, while a failed read, a null
	 * date or text such as "abc" gives Long.MAX_VALUE.
	 */
	fun readRecentAliveEpoch(): Long {
		return runCatching {
			readAliveData().date
		}.getOrNull()?.toLongOrNull() ?: Long.MAX_VALUE
	}
}
