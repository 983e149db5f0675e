/*
 * Receives Firebase messages, turns the "comment" data field into a command and response pair, and
 * passes it to KeeperBroadcastUtil.send; new tokens go to FcmTokenProvider. Text starting with
 * "SS:" becomes a Screen command whose response is the rest of the text, while REBOOT or RESTART
 * in any letter case map to Reboot or Restart. Any other text, or a screen command with nothing
 * after the prefix, is logged and dropped.
 */
package kr.galrirel.viewer.fcm

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

import kr.galrirel.viewer.util.KeeperBroadcastUtil
import kr.galrirel.viewer.util.LogUtil

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private val gson = Gson()

    object CommandConst {
        const val REBOOT = "Reboot"
        const val RESTART = "Restart"
        const val SCREEN = "Screen"

        const val FCM_REBOOT = "REBOOT"
        const val FCM_RESTART = "RESTART"
    }

    override fun onNewToken(token: String) {
        Log.i("FCM", "onNewToken: $token")
        FcmTokenProvider.save(applicationContext, token) // ★ 저장/전역 반영
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.d("FCM", "From: ${message.from}")
        Log.d("FCM", "Data: ${message.data}")

        // Messages without a comment field get only the two debug log lines and nothing else.
        message.data["comment"]?.let { raw ->
            val commandText = raw.trim() // ★ 개행/공백 방어
            LogUtil.writeAppLog("[FCM] received command=$commandText")

            val command: String
            val response: String

            // The prefix check ignores case, so "ss:main" also counts; for example "SS: main "
            // gives the response "main".
            if (commandText.startsWith("SS:", ignoreCase = true)) {
                command = CommandConst.SCREEN
                response = commandText.substring("SS:".length).trim()
                if (response.isBlank()) {
                    Log.w("FCM", "Invalid screen command: $commandText")
                    LogUtil.writeAppLog("[FCM] invalid screen command=$commandText")
                    return
                }
            } else {
                // Uppercasing first lets "reboot" and "Reboot" both match FCM_REBOOT.
                val matchedFcmCommand = when (commandText.uppercase()) {
                    CommandConst.FCM_REBOOT -> CommandConst.REBOOT
                    CommandConst.FCM_RESTART -> CommandConst.RESTART
                    else -> {
                        Log.w("FCM", "Unknown command: $commandText")
                        LogUtil.writeAppLog("[FCM] unknown command=$commandText")
                        return
                    }
                }
                command = matchedFcmCommand
                // The response is the uppercased text as a JSON string, so "restart" becomes
                // "RESTART" with the quotes included.
                response = gson.toJson(commandText.uppercase())
            }

            // Any exception from delivery is caught and logged with its message, so it does not
            // escape onMessageReceived.
            runCatching {
                LogUtil.writeAppLog("[FCM] deliver to keeper: $commandText -> $command / response=$response")
                KeeperBroadcastUtil.send(applicationContext, command, response)
            }.onFailure {
                LogUtil.writeAppLog("[FCM] $commandText deliver error: ${it.message}")
            }
        }
    }
}
