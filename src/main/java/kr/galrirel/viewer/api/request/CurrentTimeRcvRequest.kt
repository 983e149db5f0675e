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

/** 명시적 평탄화 Map. payload 종류에 따라 필요한 키만 채우고, 테스트면 reportType 에 1024 를 더한다. */
fun CurrentTimeRcvRequest.flatten(isTest: Boolean): Map<String, Any> {
    // LinkedHashMap keeps insertion order: apiKey, deviceID, reportType, then the payload keys.
    val base: MutableMap<String, Any> = LinkedHashMap()
    apiKey?.let { base.put("apiKey", it) }
    deviceID?.let { base.put("deviceID", it) }
    // Test reports add 1024, so reportType 3 is sent as 1027.
    base.put("reportType", reportType + if (isTest) 1024 else 0)
    when (val p = payload) {
        is ResultReport -> { base.put("event", p.event); base.put("result", p.result) }
        is EventReport -> { base.put("event", p.event); base.put("trigger", p.trigger); base.put("desc", p.desc) }
        is VersionReport -> { base.put("ver", p.ver); p.fcmToken?.let { base.put("fcmToken", it) } }
        is TestModeReport -> base.put("testMode", p.testMode)
        null -> Unit
    }
    return base
}
