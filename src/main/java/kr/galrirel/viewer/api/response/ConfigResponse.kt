/*
 * Models a configuration reply in which every field is nullable and defaults to null, so absent
 * values stay null.
 */
package kr.galrirel.viewer.api.response

import kr.galrirel.viewer.data.LayoutData

data class ConfigResponse(
    var code: Int? = null,
    var message: String? = null,
    var local_message: String? = null,
    var device: Device? = null,
    var layouts: MutableList<LayoutData>? = null
) {
    data class Device(
        var device_id: String? = null
    )
}
