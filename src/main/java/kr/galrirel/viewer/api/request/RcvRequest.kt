package kr.galrirel.viewer.api.request

import kr.galrirel.viewer.App

/** 요청 바디. displayID 와 apikey 는 기본값으로 App 의 값을 쓴다. */
data class RcvRequest(
    val event: String? = null,
    val result: String? = null,
    val trigger: String? = null,
    val ver: String? = null,
    val playlist: Int? = null,
    val lane: String? = null,
    val name: String? = null,
    val desc: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val reporttype: Int = 1,
    val displayID: String = App.deviceID,
    val apikey: String = App.apiKey,
)
