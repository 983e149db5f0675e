/*
 * Turns a layout record whose fields may all be missing into LayoutData for a lane the caller
 * gives; absent positions and sizes become 0.
 */
package kr.galrirel.viewer.data

/** 서버 구 스키마 수신용 */
data class OldLayoutItem(
    var colorCode: String? = null,
    var mediaStyle: String? = null,
    var positionX: Int? = null,
    var positionY: Int? = null,
    var sizeH: Int? = null,
    var sizeW: Int? = null,
    var viewType: String? = null
) {
    /**
     * viewType is always set to "chan", and the received colorCode, mediaStyle and viewType are
     * not carried over.
     */
    fun toLayoutData(lane: String): LayoutData = LayoutData(
        lane = lane,
        positionY = positionY ?: 0,
        positionX = positionX ?: 0,
        sizeW = sizeW ?: 0,
        sizeH = sizeH ?: 0,
        viewType = "chan",
        icon = null,
        data = ""
    )
}
