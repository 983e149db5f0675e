/*
 * Holds one baseUrl setting, empty by default, so AdvancedConfig() builds without arguments.
 */
package kr.galrirel.viewer.data

data class AdvancedConfig(
    val baseUrl: String = ""
)
