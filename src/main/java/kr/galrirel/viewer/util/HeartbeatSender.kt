/*
 * Builds a player status Intent for the Keeper app and broadcasts it. Nothing is sent while the
 * Main screen is hidden, or while the player is buffering and no download is running. Every value
 * has a fallback when player is null: the state becomes idle, and position, duration and queue
 * count become -1.
 */
package kr.galrirel.viewer.util

import android.content.Context
import android.content.Intent
import androidx.media3.common.Player
import kr.galrirel.viewer.App

/**
 * 하트비트 전송 유틸
 * - Keeper에 broadcast
 */
object HeartbeatSender {
	
	fun broadcastHeartbeat(context: Context, lane: String, player: Player?, mediaIdOverride: String? = null, queueCount: Int? = null,
						   blockKey: String? = null, inGap: Boolean? = null,) {
		
		// 이 시점에도 Main이 화면에 없다면 하트비트 전송 금지
		if (!App.isInMain()) {
			// The check runs at send time, so any heartbeat requested while Main is hidden is
			// dropped.
			LogUtil.writeAppLog("[PLAYER][$lane] Main not visible -> heartbeat blocked")
			return
		}
		
		val state = player?.playbackState ?: Player.STATE_IDLE
		val playWhenReady = player?.playWhenReady ?: false
		val isPlaying = playWhenReady && state == Player.STATE_READY
		val isDownloading = App.isDownloading
		
		val stateStr = when {
			// Downloading overrides any player state. Playing needs both STATE_READY and
			// playWhenReady, so a ready but paused player maps to unknown.
			isDownloading                                -> "downloading"
			state == Player.STATE_READY && playWhenReady -> "playing"
			state == Player.STATE_BUFFERING              -> "buffering"
			state == Player.STATE_ENDED                  -> "ended"
			state == Player.STATE_IDLE                   -> "idle"
			else                                         -> "unknown"
		}
		
		// 버퍼링이면 Keeper에 브로드캐스트 금지 (다운로드 중은 예외)
		if (state == Player.STATE_BUFFERING && !isDownloading) {
			// Skipped only when not downloading, because while downloading stateStr is already
			// downloading.
			LogUtil.writeAppLog("[PLAYER][$lane] state=buffering → heartbeat not sent to Keeper")
			return
		}
		
		val item = player?.currentMediaItem
		// Explicit override wins, then a non-empty mediaId, tag and title; an empty string is sent
		// when none exists.
		val mediaId = mediaIdOverride
			?: item?.mediaId?.takeIf { it.isNotEmpty() }
			?: item?.localConfiguration?.tag?.toString()
			?: item?.mediaMetadata?.title?.toString()
			?: ""
		
		val position = player?.currentPosition ?: -1L
		val duration = player?.duration ?: -1L
		val ts = System.currentTimeMillis()
		// An explicit queueCount overrides the player's item count.
		val qCount = queueCount ?: (player?.mediaItemCount ?: -1)
		
		// setPackage limits delivery to receivers in the Keeper package.
		val i = Intent(KeeperHeartbeat.ACTION_PLAYER_HEARTBEAT).setPackage(KeeperHeartbeat.KEEPER_PACKAGE)
		i.putExtra(KeeperHeartbeat.EXTRA_LANE, lane)
		i.putExtra(KeeperHeartbeat.EXTRA_STATE, stateStr)
		i.putExtra(KeeperHeartbeat.EXTRA_MEDIA_ID, mediaId)
		i.putExtra(KeeperHeartbeat.EXTRA_POSITION, position)
		i.putExtra(KeeperHeartbeat.EXTRA_DURATION, duration)
		i.putExtra(KeeperHeartbeat.EXTRA_TS, ts)
		
		// 추가 정보
		i.putExtra("ex_stateCode", state)
		i.putExtra("ex_isPlaying", isPlaying)
		i.putExtra("ex_playWhenReady", playWhenReady)
		i.putExtra("ex_queueCount", qCount)
		i.putExtra("ex_isDownloading", isDownloading)
		
		// 확장 필드 (선택적)
		if (blockKey != null) i.putExtra("ex_blockKey", blockKey)
		// These extras are added only when a value exists, so an absent key means the value was
		// not given.
		item?.mediaMetadata?.title?.toString()?.let { i.putExtra("ex_mediaTitle", it) }
		if (inGap != null) i.putExtra("ex_inGap", inGap)
		
		context.sendBroadcast(i)
	}
}
