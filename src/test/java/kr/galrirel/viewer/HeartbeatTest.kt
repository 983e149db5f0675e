/*
 * Checks when HeartbeatSender.broadcastHeartbeat sends a keeper heartbeat broadcast and which
 * extras that broadcast carries. StatePlayer is a fake player that differs between calls only in
 * its playback state and media item, so each call tests one condition. heartbeats() gathers the
 * recorded broadcasts that have the heartbeat action. The single test moves through three stages:
 * MainActivity absent, shown and paused. It switches App.isDownloading around buffering players
 * and then compares the lane and state pairs in sending order.
 */
package kr.galrirel.viewer

import android.content.Intent
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import kr.galrirel.viewer.util.FileUtil
import kr.galrirel.viewer.util.HeartbeatSender
import kr.galrirel.viewer.util.KeeperHeartbeat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HeartbeatTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A player that only reports a playback state, playing one clip. */
    private class StatePlayer(
        private val playbackState: Int,
        private val item: MediaItem = MediaItem.Builder().setMediaId("clip-1").build()
    ) : SimpleBasePlayer(Looper.getMainLooper()) {
        // Builds a one-entry playlist with all commands available and play-when-ready on, so only
        // the playback state and item vary. The entry's UID is "clip-1" even when a different item
        // is passed.
        override fun getState(): State = State.Builder()
            .setAvailableCommands(Player.Commands.Builder().addAllCommands().build())
            .setPlaylist(listOf(MediaItemData.Builder("clip-1").setMediaItem(item).build()))
            .setPlaybackState(playbackState)
            .setPlayWhenReady(true, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .build()
    }

    private fun heartbeats(): List<Intent> =
        shadowOf(app).broadcastIntents.filter { it.action == KeeperHeartbeat.ACTION_PLAYER_HEARTBEAT }

    @Test
    fun heartbeatGoesToTheKeeperOnlyWhileMainIsShownAndNotWhileBuffering() {
        TestHost.prepare()
        TestHost.connect()
        FileUtil.writeLayoutConfigFile(LAYOUTS)
        // No MainActivity exists yet, so this call is expected to record no heartbeat.
        HeartbeatSender.broadcastHeartbeat(app, "A", StatePlayer(Player.STATE_READY))
        assertEquals(0, heartbeats().size)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        HeartbeatSender.broadcastHeartbeat(app, "A", StatePlayer(Player.STATE_READY))
        // A buffering player is reported as "downloading" while App.isDownloading is true. The
        // same buffering call after the flag is cleared adds nothing to the expected list.
        App.isDownloading = true
        HeartbeatSender.broadcastHeartbeat(app, "B", StatePlayer(Player.STATE_BUFFERING))
        App.isDownloading = false
        HeartbeatSender.broadcastHeartbeat(app, "B", StatePlayer(Player.STATE_BUFFERING))
        // Without a media ID the item's tag names it.
        HeartbeatSender.broadcastHeartbeat(app, "A", StatePlayer(Player.STATE_READY,
            MediaItem.Builder().setUri("file:///page1.png").setTag("page1").build()))
        // After pause the activity is no longer shown, so the last ready call is expected to be
        // dropped.
        main.pause()
        HeartbeatSender.broadcastHeartbeat(app, "A", StatePlayer(Player.STATE_READY))

        val sent = heartbeats()
        // Six calls produce three heartbeats: the ready one while shown, the buffering one while
        // downloading, and the tagged item.
        assertEquals(listOf("A" to "playing", "B" to "downloading", "A" to "playing"), sent.map {
            it.getStringExtra(KeeperHeartbeat.EXTRA_LANE) to it.getStringExtra(KeeperHeartbeat.EXTRA_STATE)
        })
        assertEquals(KeeperHeartbeat.KEEPER_PACKAGE, sent[0].`package`)
        assertEquals("clip-1", sent[0].getStringExtra(KeeperHeartbeat.EXTRA_MEDIA_ID))
        assertEquals("page1", sent[2].getStringExtra(KeeperHeartbeat.EXTRA_MEDIA_ID))
        // ex_queueCount is 1 because StatePlayer's playlist holds a single entry.
        assertEquals(1, sent[0].getIntExtra("ex_queueCount", -1))
    }
}
