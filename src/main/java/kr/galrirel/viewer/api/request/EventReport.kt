/*
 * A report payload whose fields flatten writes as the event, trigger and desc keys.
 */
package kr.galrirel.viewer.api.request

data class EventReport(val event: String, val trigger: String, val desc: String) : ReportPayload()
