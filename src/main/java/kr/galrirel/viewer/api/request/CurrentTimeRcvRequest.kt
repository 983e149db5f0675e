package kr.galrirel.viewer.api.request

/** 보고 요청. null 인 필드는 flatten 시 생략된다. */
data class CurrentTimeRcvRequest(
    val apiKey: String? = null,
    val deviceID: String? = null,
    val reportType: Int = 0,
    // 나머지 필드는 payload 종류에 따라 달라지므로 sealed payload 로 모델링하고
    // flatten 으로 평탄화한다.
    val payload: ReportPayload? = null,
)
