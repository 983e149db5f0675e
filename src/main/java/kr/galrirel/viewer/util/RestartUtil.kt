/*
 * Logs the launcher component, starts it through a task-restarting intent, then finishes every
 * activity sharing this one's affinity.
 */
package kr.galrirel.viewer.util

import android.app.Activity
import android.content.Intent

object RestartUtil {

    /** 런처 액티비티부터 새 태스크로 앱을 다시 시작한다. */
    fun restartApp(activity: Activity) {
        // Without a launch intent nothing is restarted.
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
        LogUtil.writeAppLog("[RESTART] restartApp -> ${launch.component?.className}")
        activity.startActivity(Intent.makeRestartActivityTask(launch.component))
        activity.finishAffinity()
    }
}
