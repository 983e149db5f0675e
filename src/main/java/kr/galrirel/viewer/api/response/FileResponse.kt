/*
 * Models a file-list reply and maps each media file to a local path that must lie inside the
 * resource folder.
 */
package kr.galrirel.viewer.api.response

import java.io.File
import kr.galrirel.viewer.App

data class FileResponse(
    val code: Int = -1,
    val message: String? = null,
    val local_message: String? = null,
    val files: List<MediaFile> = emptyList()
)

val MediaFile.localFile: File get() {
    val file = File(App.SPACE_RESOURCE_FOLDER, local_filename)
    val base = File(App.SPACE_RESOURCE_FOLDER, ".").canonicalFile
    val target = file.canonicalFile
    /**
     * Canonical paths resolve ".." and symlinks, so a name like "../x" fails the prefix check and
     * throws; the returned file keeps the uncanonicalized path.
     */
    if (target != base && !target.startsWith(base)) {
        throw IllegalArgumentException("File name points outside the resource folder: $local_filename")
    }
    return file
}
