package kr.galrirel.viewer.util

/** Keeper 하트비트 전송 규약
 * - Action: ACTION_PLAYER_HEARTBEAT
 * - Package: KEEPER_PACKAGE
 * - Extras: lane(String) / state(String) / mediaId(String) / position(Long) / duration(Long) / ts(Long)
 */
object KeeperHeartbeat {
	
	// Player가 보내는 하트비트 액션
	const val ACTION_PLAYER_HEARTBEAT = "kr.galrirel.player.HEARTBEAT"
	/**
	 * These values are a contract with the Keeper app: renaming the action, package or an extra
	 * key stops it matching.
	 */
	const val KEEPER_PACKAGE = "kr.galrirel.keeper"
	
	// Extra 키
	const val EXTRA_LANE = "lane"
	const val EXTRA_STATE = "state"        // "playing" | "buffering" | "downloading" | "idle" | "ended" | "unknown"
	const val EXTRA_MEDIA_ID = "mediaId"      // currentMediaItem.mediaId / tag / title
	const val EXTRA_POSITION = "position"     // Long ms
	const val EXTRA_DURATION = "duration"     // Long ms
	const val EXTRA_TS = "ts"           // System.currentTimeMillis()
}
