package kr.galrirel.viewer.api.request

/** CurrentTimeRcvRequest 의 종류별 페이로드. */
sealed class ReportPayload
