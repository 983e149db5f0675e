package kr.galrirel.viewer.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 화면 레이어 한 칸. The server and layout_config.json name the fields lane, type, left, top,
 * width and height; the constructor keeps the older item's names (see OldLayoutItem) and order,
 * e.g. LayoutData("VIEWER", 0, 0, 1920, 1080) is lane VIEWER at the origin, 1920 x 1080.
 */
data class LayoutData(
    val lane: String = "",
    @SerializedName("top") val positionY: Int = 0,
    @SerializedName("left") val positionX: Int = 0,
    @SerializedName("width") val sizeW: Int = 0,
    @SerializedName("height") val sizeH: Int = 0,
    @SerializedName("type") val viewType: String = "",
    val icon: String? = null,
    val data: String = ""
) : Serializable {
    val type: String get() = viewType
    val left: Int get() = positionX
    val top: Int get() = positionY
    val width: Int get() = sizeW
    val height: Int get() = sizeH
}
