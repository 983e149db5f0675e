/*
 * Pairs start and end strings with a list of content entries, empty by default.
 */
package kr.galrirel.viewer.data

data class Show(
    var start: String = "",
    var end: String = "",
    var list: List<ListItem> = listOf()
)
