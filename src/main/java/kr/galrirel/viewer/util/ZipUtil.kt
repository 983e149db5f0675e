/*
 * Writes a list of files into a flat zip archive on the IO dispatcher, and checks existing
 * archives by reading every entry to its end. The check returns the archives that raised an
 * IOException, so an empty list means every archive read cleanly; the path-based check only wraps
 * each path in a File.
 */
package kr.galrirel.viewer.util

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ZipUtil {
    companion object {
        private const val BUFFER_SIZE = 512
    }

    suspend fun zipFiles(files: List<File>, zipFile: File): Unit = withContext(Dispatchers.IO) {
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zipOut ->
            files.forEach { file ->
                FileInputStream(file).use { fileInputStream ->
                    BufferedInputStream(fileInputStream).use { bufferedInputStream ->
                        val zipEntry = ZipEntry(file.name)
                        // Each entry is named by its bare file name, so two files with the same
                        // name from different folders make ZipOutputStream throw on the second
                        // entry.
                        zipOut.putNextEntry(zipEntry)

                        // The data is copied in 512-byte chunks, and the entry is closed by the
                        // next putNextEntry or by closing the stream.
                        bufferedInputStream.copyTo(zipOut, BUFFER_SIZE)
                    }
                }
            }
        }
    }

    fun checkZipIntegrityByPath(zipFilePathList: List<String>): List<File> {
        return checkZipIntegrityByFile(zipFilePathList.map { File(it) })
    }

    fun checkZipIntegrityByFile(zipFileList: List<File>): List<File> {
        val failedFiles = mutableListOf<File>()

        zipFileList.forEach { zipFile ->
            try {
                ZipFile(zipFile).use {
                    // 모든 엔트리를 끝까지 읽어 손상 여부 확인
                    it.entries().asSequence().forEach { entry ->
                        it.getInputStream(entry).use { input ->
                            do {
                                val byteRead = input.read()
                            } while(byteRead != -1)
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // The loop moves on to the next archive, so a single call reports every failing
                // archive.
                failedFiles.add(zipFile)
            }
        }

        return failedFiles
    }
}
