/*
 * Response with code and messages; device stays null unless a nested Device is present, and every
 * field has a default.
 */
package kr.galrirel.viewer.api.response

data class SecurityResponse(
    val code: Int = 0,
    val message: String = "",
    val local_message: String = "",
    val device: Device? = null
) {
    data class Device(
        val device_id: String = "",
        val api_key: String = ""
    )
}
