package kr.galrirel.viewer.api

/**
 * upCheckFiles 결과(out)를 전달받는 콜백.
 */
typealias UpCheckFilesCallback = (out: String) -> Unit
