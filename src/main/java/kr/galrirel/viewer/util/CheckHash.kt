/*
 * Hashes a file's bytes with SHA-256, reading 1024 bytes at a time, and returns lowercase hex; any
 * exception yields an empty string instead.
 */
package kr.galrirel.viewer.util

import java.io.File
import java.security.MessageDigest

object CheckHash {

    fun calculateSHA256(file: File): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { fis ->
                val buffer = ByteArray(1024)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            // Each of the 32 digest bytes becomes two hex digits, so a successful result has 64
            // characters.
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            ""
        }
    }
}
