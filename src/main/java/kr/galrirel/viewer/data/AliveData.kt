package kr.galrirel.viewer.data

/**
 * alive.json: the last alive time of each lane, and date, the latest of them in epoch ms as text
 * (FileUtil.readRecentAliveEpoch).
 */
data class AliveData(
    var date: String = "",
    val lanes: MutableMap<String, Long> = mutableMapOf()
) {
    fun updateAliveTime(lane: String, nowMs: Long) {
        lanes[lane] = nowMs
        date = lanes.values.max().toString()
    }
}
