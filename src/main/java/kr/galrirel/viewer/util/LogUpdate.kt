/*
 * Builds zip archives of the local logs, asks the server which of them it already holds, and
 * uploads only those whose SHA-256 hash differs or is absent on the server. The work runs in an IO
 * coroutine, and the result reaches the caller through the callback on the main dispatcher.
 * Failures at the zip, check or parse steps, or having no zip at all, report false with a short
 * tag. A clean comparison or an "Ok" upload reply reports true. After a successful upload, older
 * zips are cleaned up in the background, and every step is written to the app log with its step
 * number.
 */
package kr.galrirel.viewer.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import kr.galrirel.viewer.api.CallApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns at once; the outcome arrives later through the callback, as a success flag plus a
 * message.
 */
fun logUpdate(callback: (Boolean, String) -> Unit) {

    LogUtil.writeAppLog("[LOG UPLOAD] ===== logUpdate() start =====")

    // The IO dispatcher keeps zipping, hashing and network calls off the caller's thread.
    CoroutineScope(Dispatchers.IO).launch {

        val zipPaths = try {
            LogUtil.writeAppLog("[LOG UPLOAD] 1) makeZipLog() 호출")
            val paths = AgentUtil.makeZipLog()
            LogUtil.writeAppLog("[LOG UPLOAD] 1) makeZipLog() 결과: ${paths.size}개 -> ${paths.joinToString()}")
            paths
        } catch (e: Exception) {
            LogUtil.writeAppLog("[LOG UPLOAD] 1) ZIP ERROR: ${e.message}")
            withContext(Dispatchers.Main) {
                callback(false, "ZIP ERROR: ${e.message}")
            }
            return@launch
        }

        if (zipPaths.isEmpty()) {
            LogUtil.writeAppLog("[LOG UPLOAD] 1) 생성된 zip 파일 없음 (zipPaths.isEmpty)")
            withContext(Dispatchers.Main) {
                callback(false, "NO FILE")
            }
            return@launch
        }

        val todayZipPath = zipPaths.first()
        LogUtil.writeAppLog("[LOG UPLOAD] 1) Zip file integrity check success: ${zipPaths}")
        LogUtil.writeAppLog("[LOG UPLOAD] 1) 오늘 ZIP 후보: $todayZipPath")

        val api = CallApi()

        // 2) 해시 비교
        val upcheckResult = api.uploadCheck(zipPaths)
        // uploadCheck returns a Result, so a failure is reported and the coroutine stops before
        // any parsing.
        upcheckResult.exceptionOrNull()?.let {
            LogUtil.writeAppLog("[LOG UPLOAD] 2) UPCHECK ERROR: ${it.message ?: "unknown"}")
            withContext(Dispatchers.Main) {
                callback(false, "UPCHECK ERROR: ${it.message ?: "unknown"}")
            }
            return@launch
        }

        val jsonStr = upcheckResult.getOrThrow()
        LogUtil.writeAppLog("[LOG UPLOAD] 2) uploadCheck() raw JSON: $jsonStr")

        // A TypeToken is needed because Gson cannot recover the erased Map<String, String> type at
        // runtime; the reply must be a JSON object from file name to hash.
        val mapType = object : TypeToken<Map<String, String>>() {}.type
        val serverHashMap: Map<String, String> = try {
            Gson().fromJson<Map<String, String>>(jsonStr, mapType).also {
                LogUtil.writeAppLog("[LOG UPLOAD] 3) 서버 해시 맵 파싱 완료: ${it.size}개 항목")
            }
        } catch (e: Exception) {
            LogUtil.writeAppLog("[LOG UPLOAD] 3) PARSE ERROR: ${e.message}")
            withContext(Dispatchers.Main) {
                callback(false, "PARSE ERROR: ${e.message}")
            }
            return@launch
        }

        val uploadList = mutableListOf<String>()

        LogUtil.writeAppLog("[LOG UPLOAD] 4) 로컬 해시 vs 서버 해시 비교 시작")
        for (path in zipPaths) {
            val file = File(path)
            val fileName = file.name

            // A failed hash becomes an empty string, which the blank check below turns into a
            // forced upload.
            val localHash = try {
                AgentUtil.calculateSHA256(file)
            } catch (e: Exception) {
                LogUtil.writeAppLog("[LOG UPLOAD] 4) localHash 계산 실패: file=$fileName, error=${e.message}")
                ""
            }

            // Lookup uses only the file name, not the full path. A name missing from the server
            // map yields an empty string, which never equals a non-blank local hash, so the file
            // is uploaded.
            val serverHash = serverHashMap[fileName] ?: ""

            // 해시가 다르거나 서버에 해당 파일 없음 → 업로드 필요
            val needUpload = (localHash.isBlank() || localHash != serverHash)

            // Only the first 16 characters of each hash are logged.
            LogUtil.writeAppLog(
                "[LOG UPLOAD] 4) 파일 비교: name=$fileName, size=${file.length()}, " +
                        "localHash='${localHash.take(16)}...', apiHash='${serverHash.take(16)}...', " +
                        " => 업로드 필요: $needUpload"
            )

            if (needUpload) {
                uploadList.add(path)
            }
        }

        LogUtil.writeAppLog("[LOG UPLOAD] 4) 업로드 대상 개수: ${uploadList.size} / ${zipPaths.size} -> ${uploadList.joinToString()}")

        // Every local hash matched its server hash, so this counts as success without any upload.
        if (uploadList.isEmpty()) {
            LogUtil.writeAppLog("[LOG UPLOAD] 4) 모든 파일이 서버와 동일 (ALL FILE IS UP TO DATE)")
            withContext(Dispatchers.Main) {
                callback(true, "ALL FILE IS UP TO DATE")
            }
            return@launch
        }

        // 5) 선택된 파일 업로드
        LogUtil.writeAppLog("[LOG UPLOAD] 5) uploadFiles() 시작: ${uploadList.size}개 업로드")
        // The response callback moves to the main dispatcher so the caller's callback runs there.
        CallApi().uploadFiles(uploadList) { resp ->
            CoroutineScope(Dispatchers.Main).launch {

                LogUtil.writeAppLog("[LOG UPLOAD] 5) uploadFiles() 응답: $resp")

                // Success is a case-insensitive substring test, so both "OK" and "upload ok"
                // count.
                if (resp.contains("Ok", true)) {
                    LogUtil.writeAppLog("[LOG UPLOAD] 5) UPLOAD COMPLETE (resp contains 'Ok')")

                    // 업로드 완료 후 2주일 지난 zip 로그 삭제 (백그라운드)
                    CoroutineScope(Dispatchers.IO).launch {
                        AgentUtil.cleanupOldZipLogs(14)
                    }

                    callback(true, "UPLOAD COMPLETE")
                } else {
                    LogUtil.writeAppLog("[LOG UPLOAD] 5) UPLOAD FAIL: $resp")
                    // On failure, the raw server response is passed back as the message.
                    callback(false, resp)
                }
                LogUtil.writeAppLog("[LOG UPLOAD] ===== logUpdate() end =====")
            }
        }
    }
}
