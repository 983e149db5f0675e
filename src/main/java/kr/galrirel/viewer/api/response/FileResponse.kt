package kr.galrirel.viewer.api.response

/**
 * code defaults to -1 rather than 0, and files defaults to an empty list.
 */
data class FileResponse(
    val code: Int = -1,
    val message: String? = null,
    val local_message: String? = null,
    val files: List<MediaFile> = emptyList()
)
