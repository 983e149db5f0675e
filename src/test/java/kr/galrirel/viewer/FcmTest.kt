/*
 * Passes a new token and five FCM comments through MyFirebaseMessagingService and checks the saved
 * token and the KEEPER_COMMAND broadcasts that result.
 */
package kr.galrirel.viewer

import com.google.firebase.messaging.RemoteMessage
import kr.galrirel.viewer.fcm.FcmTokenProvider
import kr.galrirel.viewer.fcm.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FcmTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun newTokenIsSavedAndCommentsGoToTheKeeper() {
        TestHost.prepare()
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onNewToken("token-9")
        // Clearing the cached token makes FcmTokenProvider.get read what onNewToken stored.
        App.fcmToken = null
        assertEquals("token-9", FcmTokenProvider.get(app))

        // Comments are trimmed and upper-cased: REBOOT and RESTART become commands with the quoted
        // text as response, SS: gives Screen with the rest, and POWER_OFF and an SS: with a blank
        // rest send nothing.
        for (comment in listOf("REBOOT", " restart\n", "SS:shot-1", "POWER_OFF", "SS:  ")) {
            service.onMessageReceived(RemoteMessage.Builder("viewer@fcm").addData("comment", comment).build())
        }
        val sent = shadowOf(app).broadcastIntents.filter { it.action == "KEEPER_COMMAND" }
        assertEquals(listOf("Reboot" to "\"REBOOT\"", "Restart" to "\"RESTART\"", "Screen" to "shot-1"),
            sent.map { it.getStringExtra("command") to it.getStringExtra("response") })
        assertEquals("kr.galrirel.keeper.receiver.CommandReceiver", sent[0].component?.className)
    }
}
