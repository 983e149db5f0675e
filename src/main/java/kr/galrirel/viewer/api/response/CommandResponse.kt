/*
 * Models a command reply with a status code, two message strings and a device record, giving every
 * field a default value.
 */
package kr.galrirel.viewer.api.response

data class CommandResponse(
    val code: Int = 0,
    val local_message: String = "",
    val message: String = "",
    val device: Device = Device()
) {
    data class Device(
        var command: String = "",
        val event: String = "",
        val ss_upload: Boolean = false
    )
}
