package kr.galrirel.viewer.util

// ---------------------- Data Model ----------------------
data class DownloadResult(
    val successFiles: List<String>,
    val failedFiles: List<String>
)
