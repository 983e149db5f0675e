@file:JvmName("FileResponseKt")

package kr.galrirel.viewer.api.response

import java.io.File

import kr.galrirel.viewer.App

/**
 * Throws when local_filename resolves outside the resource folder, e.g. "../x"; returns the
 * uncanonicalized file.
 */
val MediaFile.localFile: File get() {
    val file = File(App.SPACE_RESOURCE_FOLDER, local_filename)
    val base = File(App.SPACE_RESOURCE_FOLDER, ".").canonicalFile
    val target = file.canonicalFile
    if (target != base && !target.startsWith(base)) {
        throw IllegalArgumentException("File name points outside the resource folder: $local_filename")
    }
    return file
}
