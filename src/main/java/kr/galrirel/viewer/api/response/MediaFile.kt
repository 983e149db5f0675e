/*
 * Immutable record of one media file: id, URL, byte size, valid_method and local filename.
 */
package kr.galrirel.viewer.api.response

data class MediaFile(
    val file_id: Int,
    val valid_method: String,
    val url: String,
    val file_size: Long,
    val local_filename: String
)
