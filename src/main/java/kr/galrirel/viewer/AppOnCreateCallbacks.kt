package kr.galrirel.viewer

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import kr.galrirel.viewer.util.LogUtil

/**
 * Keeps App.foregroundWorking true while an activity of the app is started (ForegroundCheckService
 * reads it). When the last one stops and App.doOpenWhenStop is set, SplashActivity comes back;
 * SettingActivity clears the flag before it leaves the app on purpose.
 */
class AppOnCreateCallbacks : Application.ActivityLifecycleCallbacks {
    private var startedCount = 0

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        App.foregroundWorking = true
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount = (startedCount - 1).coerceAtLeast(0)
        if (startedCount > 0) return
        App.foregroundWorking = false
        if (App.doOpenWhenStop && !activity.isChangingConfigurations) {
            LogUtil.writeAppLog("[APP] stopped -> open Splash")
            activity.startActivity(
                Intent(activity.applicationContext, SplashActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
