package kr.galrirel.viewer.api

/**
 * updateCheck 결과(out)를 전달받는 콜백.
 */
typealias UpdateCheckCallback = (out: String) -> Unit
