/*
 * A report payload that flatten writes as a single Boolean testMode key.
 */
package kr.galrirel.viewer.api.request

data class TestModeReport(val testMode: Boolean) : ReportPayload()
