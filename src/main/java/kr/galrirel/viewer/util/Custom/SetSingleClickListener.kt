/*
 * Drops clicks that arrive sooner than interval milliseconds after the last accepted click.
 */
package kr.galrirel.viewer.util.Custom

import android.os.SystemClock
import android.view.View

/*
setOnClickListener 중복 클릭 방지를 위한 확장 함수
 */
fun View.setSingleClickListener(
    interval: Long = 1000L,
    onClick: (View) -> Unit
) {
    var lastClickTime = 0L

    setOnClickListener { view ->
        val currentTime = SystemClock.elapsedRealtime()
        // Because lastClickTime starts at 0, the first click passes, and rejected clicks leave the
        // timer unchanged.
        if (currentTime - lastClickTime < interval) return@setOnClickListener

        lastClickTime = currentTime
        onClick(view)
    }
}
