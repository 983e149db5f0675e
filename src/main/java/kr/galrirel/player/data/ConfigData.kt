/*
 * Immutable holder for four string settings, each optional with empty defaults.
 */
package kr.galrirel.player.data

data class ConfigData(val deviceID: String = "", val apiKey: String = "", val mgrID: String = "", val `package`: String = "")
