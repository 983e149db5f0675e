/*
 * Runs as a foreground service that checks once a minute whether the app is still working in the
 * foreground, and relaunches SplashActivity if not. onCreate registers the notification channel,
 * posts the ongoing notification, then starts the coroutine loop. onStartCommand restarts the loop
 * only when it is not running. onDestroy cancels the job and then the whole scope.
 */
package kr.galrirel.viewer.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import kr.galrirel.viewer.App
import kr.galrirel.viewer.R
import kr.galrirel.viewer.SplashActivity
import kr.galrirel.viewer.util.LogUtil

class ForegroundCheckService : Service() {

    private var checkJob: Job? = null
    /**
     * The scope has its own Job, so cancelling it in onDestroy stops every coroutine launched from
     * it.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default + Job())

    companion object {
        private const val CHECK_INTERVAL_MS = 60_000L
        private const val CHANNEL_ID = "foreground_check_channel"
        private const val CHANNEL_NAME = "Foreground Check Service"
        private const val NOTIFICATION_ID = 1001
    }

    override fun onCreate() {
        super.onCreate()
        LogUtil.writeAppLog("[FOREGROUND CHECK] START")

        createNotificationChannel()
        // The channel is created first because the notification is built against CHANNEL_ID.
        startForeground(NOTIFICATION_ID, createNotification())

        startCheckLoop()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogUtil.writeAppLog("[FOREGROUND CHECK] RESTART")

        // A loop that is still live is left alone, so repeated start commands do not reset its
        // 60-second timer.
        if (checkJob == null || checkJob?.isActive != true) {
            startCheckLoop()
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        LogUtil.writeAppLog("[FOREGROUND CHECK] STOP")
        checkJob?.cancel()
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startCheckLoop() {
        // Any earlier job is cancelled so that at most one loop runs.
        checkJob?.cancel()
        checkJob = serviceScope.launch {
            while (isActive) {
                try {
                    if (!App.monitorEnabled) {
                        // While monitoring is off, the loop waits and rechecks the flag instead of
                        // exiting, so the checks resume once it is enabled.
                        delay(CHECK_INTERVAL_MS)
                        continue
                    }

                    val isWorking = App.isForegroundWorking()

                    if (!isWorking) {
                        LogUtil.writeAppLog("[FOREGROUND CHECK] background suspected -> call splash")
                        bringSplashToFront()
                    }
                } catch (_: Exception) {
                    // 무시
                }

                // This delay sits outside the try, so a failed check still waits a full interval
                // before the next one.
                delay(CHECK_INTERVAL_MS)
            }
        }
    }

    private fun bringSplashToFront() {
        val intent = Intent(this, SplashActivity::class.java).apply {
            // NEW_TASK lets a service context start an activity. CLEAR_TOP with SINGLE_TOP reuses
            // a SplashActivity already in the task instead of stacking another one.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
        startActivity(intent)
    }

    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("GalriRel PLayer")
            .setContentText("Foreground monitor running")
            .setOngoing(true)
            .build()
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW keeps the persistent notification silent.
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        )
        // If no NotificationManager is returned, channel creation is skipped without error.
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(channel)
    }
}
