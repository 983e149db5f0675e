/*
 * Holds one content entry by id and name, with a paused flag that stays null unless set.
 */
package kr.galrirel.viewer.data

data class ListItem(
    var content_id: Int,
    var content_name: String = "",
    var paused: Boolean? = null
)
