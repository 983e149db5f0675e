/*
 * Sends a command and its JSON response as an explicit broadcast to the Keeper app's
 * CommandReceiver, tags it with this app's version and logs the command name.
 */
package kr.galrirel.viewer.util

import android.content.Context
import android.content.Intent
import kr.galrirel.viewer.App

object KeeperBroadcastUtil {
	
	fun send(context: Context, command: String, responseJson: String) {
		val intent = Intent().apply {
			setClassName("kr.galrirel.keeper", "kr.galrirel.keeper.receiver.CommandReceiver")
			action = "KEEPER_COMMAND"
			putExtra("response", responseJson)
			putExtra("command", command)
			putExtra("version", "galrirel_player_${App.VERSION_NAME()}")
		}
		
		context.applicationContext.sendBroadcast(intent)
		LogUtil.writeAppLog("[KEEPER] broadcast sent: $command")
	}
}
