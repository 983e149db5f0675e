/*
 * A report payload whose fields flatten writes as the event and result keys.
 */
package kr.galrirel.viewer.api.request

data class ResultReport(val event: String, val result: String) : ReportPayload()
