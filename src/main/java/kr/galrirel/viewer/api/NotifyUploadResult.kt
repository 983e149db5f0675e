/*
 * Hands the upload output string, unchanged, to the callback on the calling thread.
 */
package kr.galrirel.viewer.api

internal fun notifyUploadResult(callback: (String) -> Unit, out: String) {
    callback.invoke(out)
}
