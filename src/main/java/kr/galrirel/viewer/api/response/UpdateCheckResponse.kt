package kr.galrirel.viewer.api.response

/**
 * API 응답 데이터 클래스
 */

// 업데이트 체크 응답 구조

data class UpdateCheckResponse(
    val code: Int = 0,
    val message: String = "",
    val local_message: String = "",
    val url: String = "",
    val file_size: Long = 0L,
    val hash: String = ""
)
