/*
 * Downloads a list of URLs one after another into App.SPACE_RESOURCE_FOLDER and reports which file
 * names succeeded or failed. downloadFilesSequentially runs the loop and keeps App.isDownloading
 * true while it runs. For each entry it calls downloadFile, which fetches one URL with OkHttp
 * under a 30-minute timeout and writes to a .part file that is then renamed. downloadFile returns
 * true, false, or null on timeout, and each outcome goes to the app log and the API log through
 * the private logging helpers. The collected DownloadResult is both passed to onComplete and
 * returned.
 */
package kr.galrirel.viewer.util

import android.util.Log
import java.io.File
import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kr.galrirel.viewer.App
import okhttp3.OkHttpClient
import okhttp3.Request

// ---------------------- Main Download Function ----------------------
suspend fun downloadFilesSequentially(
    urlFileList: List<Pair<String, File>>,
    onComplete: (DownloadResult) -> Unit
): DownloadResult = coroutineScope {
    // One client is shared by every download in the list.
    val client = OkHttpClient()
    val successFiles = mutableListOf<String>()
    val failedFiles = mutableListOf<String>()

    // The flag is set before the loop and cleared in finally, so it drops even when the loop
    // throws or the coroutine is cancelled.
    App.isDownloading = true
    Log.e("DOWNLOAD", "START - App.isDownloading = ${App.isDownloading}")
    try {
        for ((url, relativeFile) in urlFileList) {
            val fileName = relativeFile.name
            // Only the name of the given File is kept, so its directories are dropped, and two
            // entries with the same name target the same output file.
            val outputFile = File(App.SPACE_RESOURCE_FOLDER, fileName)
            
            // 부모 디렉토리 자동 생성
            outputFile.parentFile?.let { parentDir ->
                if (!parentDir.exists()) {
                    parentDir.mkdirs()
                    LogUtil.writeAppLog("[FOLDER_CREATE] ${parentDir.path}")
                }
            }
            
            LogUtil.writeAppLog("[DOWNLOAD_ATTEMPT] url=$url, name=$fileName, path=${outputFile.path}")

            // Null means withTimeoutOrNull hit its limit; a timeout is counted as a failure but is
            // logged separately.
            when (downloadFile(client, url, outputFile)) {
                true -> {
                    successFiles += fileName
                    LogUtil.writeAppLog("[DOWNLOAD_RESULT] success name=$fileName")
                }
                false -> {
                    failedFiles += fileName
                    LogUtil.writeAppLog("[DOWNLOAD_RESULT] failed name=$fileName")
                }
                null -> {
                    logDownloadTimeout(url, fileName)
                    failedFiles += fileName
                    LogUtil.writeAppLog("[DOWNLOAD_RESULT] timeout name=$fileName")
                }
            }
        }
    } finally {
        App.isDownloading = false
        Log.e("DOWNLOAD", "END - App.isDownloading = ${App.isDownloading}")
    }

    // onComplete runs on this coroutine before the result is returned, after the flag has already
    // been cleared.
    return@coroutineScope DownloadResult(successFiles, failedFiles).also {
        LogUtil.writeAppLog("[DOWNLOAD_SUMMARY] success=${it.successFiles.size}, failed=${it.failedFiles.size}")
        onComplete(it)
    }
}

// ---------------------- Download a Single File ----------------------
private suspend fun downloadFile(client: OkHttpClient, url: String, outputFile: File): Boolean? =
    withTimeoutOrNull(1_800_000L) {
        // 1_800_000 ms is 30 minutes per file.
        // Bytes go to a .part file that replaces outputFile only when complete, so a broken
        // download never truncates the file already there.
        val partFile = File(outputFile.path + ".part")
        try {
            LogUtil.writeAppLog("[DOWNLOAD] Start : ${outputFile.name}")

            val request = Request.Builder().url(url).build()
            // The call runs synchronously, and use closes the response on every path, including
            // the throws below.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP error code: ${response.code}")
                response.body?.byteStream()?.use { input ->
                    partFile.outputStream().use { output ->
                        input.copyTo(output)
                        // Syncing before the rename means a file that appears under its final name
                        // already has all its bytes on storage.
                        output.fd.sync() // force flush
                    }
                    // A failed rename is reported as a download failure, and the catch removes the
                    // leftover part file.
                    if (!partFile.renameTo(outputFile)) throw IOException("rename failed: ${partFile.name}")
                }
            }

            LogUtil.writeAppLog("[DOWNLOAD] success : ${outputFile.name}")
            logDownloadSuccess(
                url,
                outputFile.name,
                outputFile.length(),
                outputFile.path
            )
            true
        } catch (e: Exception) {
            // Clears any partial bytes so that no stale .part file is left behind.
            partFile.delete()
            logDownloadFailure(
                url,
                outputFile.name,
                e.message ?: "Unknown error"
            )
            false
        }
    }

// ---------------------- Logging Functions ----------------------

private fun logDownloadSuccess(url: String, fileName: String, size: Long, path: String) {
    val logMsg = "[DOWNLOAD_SUCCESS] name=$fileName, size=${size}bytes, path=$path"
    Log.i("DownloadSuccess", logMsg)
    LogUtil.writeAppLog(logMsg)
    // The first argument marks the outcome: Y here, and N in the failure and timeout helpers.
    LogUtil.writeApiLog("Y","download", "$url - $fileName")
}

private fun logDownloadFailure(url: String, fileName: String, errorMessage: String) {
    val logMsg = "[DOWNLOAD_FAILED] name=$fileName, error=$errorMessage"
    Log.e("DownloadFailure", logMsg)
    LogUtil.writeAppLog(logMsg)
    LogUtil.writeApiLog("N","download", "$url - $fileName")
}

private fun logDownloadTimeout(url: String, fileName: String) {
    val msg = "[DOWNLOAD_TIMEOUT] name=$fileName"
    Log.e("TimeoutDownload", msg)
    LogUtil.writeAppLog(msg)
    LogUtil.writeApiLog("N","download", "$url - $fileName (timeout)")
}
