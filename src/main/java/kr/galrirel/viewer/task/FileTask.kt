/*
 * Synchronizes the local media folder with a server-provided list. performFileTask downloads
 * file.json, parses it into a FileResponse, and queues each listed item whose local copy is
 * missing or differs in byte size. Queued items download smallest-first through
 * downloadFilesSequentially, and then any regular file in App.SPACE_RESOURCE_FOLDER whose name is
 * not in the list is deleted. Progress and outcome go through shared App fields:
 * isFileTaskProcessing stays true while the task runs. Failure messages replace
 * fileTaskMessageResId only when no local file is left to display, so content already on the
 * device keeps showing after a failed sync.
 */
package kr.galrirel.viewer.task

import android.util.Log
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.galrirel.viewer.App
import kr.galrirel.viewer.R
import kr.galrirel.viewer.api.CallApi
import kr.galrirel.viewer.api.response.FileResponse
import kr.galrirel.viewer.api.response.MediaFile
import kr.galrirel.viewer.api.response.localFile
import kr.galrirel.viewer.util.FileUtil
import kr.galrirel.viewer.util.LogUtil
import kr.galrirel.viewer.util.downloadFilesSequentially

/**
 * Runs on Dispatchers.IO. Every early return@withContext still passes through the finally block,
 * so isFileTaskProcessing is always cleared.
 */
suspend fun performFileTask() = withContext(Dispatchers.IO) {
    val filename = "file.json"
    val fileJsonFile = File(App.SPACE_DATA_FOLDER, filename)

    App.isFileTaskProcessing = true
    App.fileTaskMessageResId = R.string.msg_downloading

    LogUtil.writeAppLog("[FILE TASK] FileAPI call started (isFileTaskProcessing = ${App.isFileTaskProcessing})")

    try {
        val oldFileResponse = FileUtil.readFile()
        val callApi = CallApi()

        val downloadResult = callApi.getFile(fileJsonFile)

        if (downloadResult.isFailure) {
            val errorMessage = downloadResult.exceptionOrNull()?.message
            LogUtil.writeAppLog("[FILE API] file.json download failed: $errorMessage")
            updateMessageIfNoLocalFile(R.string.msg_file_api_fail)
            return@withContext
        }

        val fileJson = downloadResult.getOrThrow()

        // The return@withContext inside onFailure leaves the whole task, so getOrThrow is reached
        // only when the read succeeded.
        val jsonContent = runCatching { fileJson.readText() }
            .onFailure {
                LogUtil.writeAppLog("[FILE API] file.json read failed: ${it.message}")
                updateMessageIfNoLocalFile(R.string.msg_file_api_fail)
                return@withContext
            }
            .getOrThrow()

        val data = runCatching {
            Gson().fromJson(jsonContent, FileResponse::class.java)
        }.getOrElse { e ->
            LogUtil.writeAppLog("[FILE API] JSON parse error: ${e.message}")
            updateMessageIfNoLocalFile(R.string.msg_file_api_fail)
            return@withContext
        }

        // Gson returns null instead of throwing when the JSON content is empty, so that case needs
        // this separate check.
        if (data == null) {
            LogUtil.writeAppLog("[FILE API] Response data is null. performFileTask aborted.")
            updateMessageIfNoLocalFile(R.string.msg_file_api_fail)
            return@withContext
        }

        // An empty list sets msg_no_file even if local files exist, and it returns before cleanup,
        // so those files are kept.
        if (data.files.isEmpty()) {
            LogUtil.writeAppLog("[FILE API] No FILE data. performFileTask aborted.")
            App.fileTaskMessageResId = R.string.msg_no_file
            return@withContext
        }

        LogUtil.writeAppLog("[FILE API] file.json received/parsed (${data.files.size} items)")

        val executeDownloadList = mutableListOf<Pair<String, File>>()

        data.files.forEach { item ->
            val localFile = item.localFile
            val localFileSize = if (localFile.exists()) localFile.length() else 0L
            val serverFileSize = item.file_size
            val oldItem = oldFileResponse?.files?.find { it.local_filename == item.local_filename }

            val method = item.valid_method.uppercase()

            val isExist = localFile.exists()

            // A missing file is queued at once; the size check below only applies to files that
            // exist.
            if (!isExist) {
                LogUtil.writeAppLog("[COMPARE][L] ${item.local_filename} | local file missing → Download")
                executeDownloadList.add(Pair(item.url, localFile))
                return@forEach
            }

            // Byte size is the only change test. For example, local=1024 and server=2048 is
            // queued, while equal sizes are skipped even if the contents differ.
            if (localFileSize != serverFileSize) {
                LogUtil.writeAppLog("[COMPARE][L] ${item.local_filename} | size mismatch: local=$localFileSize / server=$serverFileSize → Download")
                executeDownloadList.add(Pair(item.url, localFile))
            } else {
                LogUtil.writeAppLog("[COMPARE][L] ${item.local_filename} | same size (local=$localFileSize) → Skip")
            }
        }

        LogUtil.writeAppLog("[DOWNLOAD] Files queued: ${executeDownloadList.size}")
        executeDownloadList.forEachIndexed { index, pair ->
            val fileSize = data.files.find { it.url == pair.first }?.file_size ?: -1L
            Log.e("DOWNLOAD_LIST", "[$index] name=${pair.second.name}, size=$fileSize")
        }

        // Cleanup still runs when nothing needs downloading, so files dropped from the server list
        // are removed.
        if (executeDownloadList.isEmpty()) {
            LogUtil.writeAppLog("[DOWNLOAD] No changes → Skip")
            LogUtil.writeAppLog("[CLEANUP] Start deleteUnusedLocalFiles (no download case)")
            deleteUnusedLocalFiles(data.files)

            if (!hasAnyLocalDisplayFile()) {
                App.fileTaskMessageResId = R.string.msg_no_file
            }
            return@withContext
        }

        // If several items share one URL, associateBy keeps the last of them, so the sort key may
        // differ from the size logged above.
        val urlToFileSize = data.files.associateBy { it.url }

        // Smallest files first; entries without a known size go last
        val sortedExecuteDownloadList = executeDownloadList.sortedBy { pair ->
            urlToFileSize[pair.first]?.file_size ?: Long.MAX_VALUE
        }

        sortedExecuteDownloadList.forEachIndexed { index, pair ->
            val fileSize = urlToFileSize[pair.first]?.file_size ?: -1L
            Log.e("DOWNLOAD_LIST_SORTED", "[$index] name=${pair.second.name}, size=$fileSize")
        }

        // Holds the local file names of the queued items, not their URLs. It is filled before any
        // download starts.
        App.downloadingTargetSet = sortedExecuteDownloadList
            .map { it.second.name }
            .toSet()
        LogUtil.writeAppLog("[DOWNLOAD] Starting downloads (${sortedExecuteDownloadList.size} items)")
        val downloadResultSummary = downloadFilesSequentially(sortedExecuteDownloadList) { result ->
            LogUtil.writeAppLog("[DOWNLOAD_CALLBACK] success=${result.successFiles.size}, failed=${result.failedFiles.size}")
        }

        // A partial failure only shows an error when the folder is empty. Cleanup below runs
        // either way.
        if (downloadResultSummary.failedFiles.isNotEmpty()) {
            LogUtil.writeAppLog("[DOWNLOAD] Failed: ${downloadResultSummary.failedFiles}")
            updateMessageIfNoLocalFile(R.string.msg_file_api_fail)
        } else {
            LogUtil.writeAppLog("[DOWNLOAD] All succeeded")
        }

        LogUtil.writeAppLog("[CLEANUP] Start deleteUnusedLocalFiles (based on file api names)")
        deleteUnusedLocalFiles(data.files)

        if (!hasAnyLocalDisplayFile()) {
            App.fileTaskMessageResId = R.string.msg_no_file
        }

    } catch (e: Exception) {
        // Catches anything not handled above, such as exceptions thrown by FileUtil.readFile or
        // the download calls.
        LogUtil.writeAppLog("[FILE TASK] unexpected error: ${e.message}")
        updateMessageIfNoLocalFile(R.string.msg_file_api_fail)
    } finally {
        App.isFileTaskProcessing = false
        LogUtil.writeAppLog("[FILE TASK] finished (isFileTaskProcessing = false)")
    }
}

/**
 * listFiles returns null when the folder is missing or unreadable, and orEmpty turns that into
 * false. Subdirectories do not count as displayable files.
 */
private fun hasAnyLocalDisplayFile(): Boolean {
    return App.SPACE_RESOURCE_FOLDER.listFiles()
        ?.filter { it.isFile }
        .orEmpty()
        .isNotEmpty()
}

/**
 * Leaves the current message alone whenever at least one file can still be shown.
 */
private fun updateMessageIfNoLocalFile(messageResId: Int) {
    if (!hasAnyLocalDisplayFile()) {
        App.fileTaskMessageResId = messageResId
    }
}

/**
 * Matches by file name only. For example, if the folder holds a.mp4 and b.jpg and the list names
 * only a.mp4, then b.jpg is deleted. Blank names are dropped so they cannot match anything.
 */
private fun deleteUnusedLocalFiles(serverFiles: List<MediaFile>) {
    val validFileNames = serverFiles
        .map { it.localFile.name }
        .filter { it.isNotBlank() }
        .toSet()

    val localFiles = App.SPACE_RESOURCE_FOLDER.listFiles()
        ?.filter { it.isFile }
        .orEmpty()

    LogUtil.writeAppLog("[CLEANUP] start | validNames=${validFileNames.size}, localFiles=${localFiles.size}")

    localFiles.forEach { file ->
        if (!validFileNames.contains(file.name)) {
            // A false result or an exception from delete is logged as a failure, and the loop goes
            // on to the next file.
            val deleted = runCatching { file.delete() }.getOrDefault(false)
            if (deleted) {
                LogUtil.writeAppLog("[CLEANUP] deleted unused local file: ${file.name}")
            } else {
                LogUtil.writeAppLog("[CLEANUP] failed to delete unused local file: ${file.name}")
            }
        }
    }

    LogUtil.writeAppLog("[CLEANUP] finished")
}
