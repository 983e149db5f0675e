/*
 * A report payload: flatten always writes ver, and writes fcmToken only when non-null.
 */
package kr.galrirel.viewer.api.request

data class VersionReport(val ver: String, val fcmToken: String?) : ReportPayload()
