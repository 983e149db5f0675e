/*
 * Models an info reply with nullable status fields, optional layouts and a non-null device record
 * whose strings default to empty and whose upload flag defaults to false.
 */
package kr.galrirel.viewer.api.response

import kr.galrirel.viewer.data.LayoutData

data class InfoResponse(
    var code: Int ?= null,
    var message: String ?= null,
    var local_message: String ?= null,
    var device: Device = Device(),
    var layouts: MutableList<LayoutData>? = null
) {
    data class Device(
        var device_id: String = "",
        var tags: String = "",
        var ss_filename: String = "",
        var ss_folder: String = "",
        var ss_upload: Boolean = false
    )
}
