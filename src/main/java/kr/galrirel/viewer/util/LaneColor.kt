/*
 * Maps a lane's first letter to a colour from the layout_color_code array, wrapping by the array
 * size.
 */
package kr.galrirel.viewer.util

import android.content.Context
import android.graphics.Color
import kr.galrirel.viewer.R

object LaneColor {
	fun of(context: Context, lane: String?): Int {
		val arr = context.resources.getStringArray(R.array.layout_color_code)
		val idx = (lane?.firstOrNull()?.uppercaseChar()?.let { it.code - 'A'.code } ?: 0)
		// Double modulo keeps negatives in range: with 4 colours, "f" gives 5, which wraps to 1,
		// and "0" gives -17, which wraps to 3.
		val safe = ((idx % arr.size) + arr.size) % arr.size
		return Color.parseColor(arr[safe])
	}
}
