/*
 * Keeps the FCM token in both App.fcmToken and private shared preferences, so a saved token can
 * still be read after the in-memory value is lost.
 */
package kr.galrirel.viewer.fcm

import android.content.Context

import kr.galrirel.viewer.App

object FcmTokenProvider {
    private const val PREF = "fcm_pref"
    private const val KEY_TOKEN = "fcm_token"

    fun save(context: Context, token: String) {
        App.fcmToken = token
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, token)
            .apply()
    }

    fun get(context: Context): String? {
        // The in-memory value wins; blank or whitespace-only values count as absent, so callers
        // get null rather than an empty string.
        App.fcmToken?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }
}
